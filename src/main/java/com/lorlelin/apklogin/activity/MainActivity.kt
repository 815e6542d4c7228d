/*
 * Hosts a WebView whose start page comes from the Firebase config node and offers saved accounts
 * for the site's login page. When a navigation URL matches the login URL, a progress dialog is
 * shown and this device's accounts are fetched. Picking an account, handled by
 * ShowAccountsDialogCallback, fills the username and password into the page through injected
 * JavaScript, then locks the username, hides PasswordCheck, focuses Captcha and raises the
 * keyboard. The WebView client keeps pageReady, currentPageUrl and the reload layout in step with
 * page loads, and reports load errors to Firebase.
 */
package com.lorlelin.apklogin.activity

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.lorlelin.apklogin.R
import com.lorlelin.apklogin.dialog.AccountsDialog
import com.lorlelin.apklogin.entities.Account
import com.lorlelin.apklogin.utils.getDeviceId

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var progressDialog: ProgressDialog
    private lateinit var inputMethodManager: InputMethodManager
    private lateinit var reloadButton: Button
    private lateinit var homeButton: Button
    private lateinit var settingButton: ImageButton
    private lateinit var errorReference: DatabaseReference
    private lateinit var accountReference: DatabaseReference
    private lateinit var configReference: DatabaseReference

    /**
     * False from onPageStarted until onPageFinished; ShowAccountsDialogCallback reads it and
     * refuses to fill or navigate while it is false.
     */
    var pageReady = false
    /**
     * Last non-empty URL that finished loading, seeded with the main page; the reload button
     * reloads it.
     */
    private var currentPageUrl: String? = null
    var mainPageUrl: String? = null
    private var loginPageUrl: String? = null
    /**
     * Recomputed on every intercepted navigation.
     */
    private var loginPage = false

    private lateinit var startingLayout: LinearLayout
    private lateinit var reloadLayout: LinearLayout

    /**
     * Not assigned in this class; both hideAccountsDialog and ShowAccountsDialogCallback dismiss
     * it through this field.
     */
    var dialogFragment: AccountsDialog? = null

    lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Data lives under the app_name root; error and accounts are split per device id, while
        // config is shared by all devices.
        errorReference = FirebaseDatabase.getInstance()
            .getReference(getString(R.string.app_name))
            .child("error")
            .child(getDeviceId(this))
        accountReference = FirebaseDatabase.getInstance()
            .getReference(getString(R.string.app_name))
            .child("accounts")
            .child(getDeviceId(this))
        configReference = FirebaseDatabase.getInstance()
            .getReference(getString(R.string.app_name))
            .child("config")

        // Not cancelable, so the user cannot close it while the account list is loading;
        // hideProgressDialog is public so other code can close it.
        progressDialog = ProgressDialog(this)
        progressDialog.setCancelable(false)

        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        webView = findViewById(R.id.webview)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webView.webViewClient = MyWebViewClient()
        webView.webChromeClient = WebChromeClient()

        startingLayout = findViewById(R.id.starting_layout)
        startingLayout.visibility = View.VISIBLE

        reloadLayout = findViewById(R.id.reload_layout)
        reloadButton = findViewById(R.id.btn_reload)
        reloadButton.setOnClickListener {
            webView.loadUrl(if (currentPageUrl?.endsWith("/") == true) currentPageUrl.toString() else "$currentPageUrl/")
        }

        homeButton = findViewById(R.id.btn_home)
        homeButton.setOnClickListener {
            // Loads an empty URL if the config has not arrived yet.
            webView.loadUrl(mainPageUrl ?: "")
        }

        // The config is read once per onCreate, and the first page loads only after that read
        // succeeds and the node exists; a missing login-page-url leaves loginPageUrl null.
        configReference.get().addOnSuccessListener {
            if (it.exists()) {
                mainPageUrl = it.child("main-page-url").getValue(String::class.java)
                currentPageUrl = mainPageUrl
                loginPageUrl =
                    it.child("login-page-url").getValue(String::class.java)
                webView.loadUrl(mainPageUrl ?: "")
            }
        }.addOnFailureListener {
            Toast.makeText(this, "Fail, ${it.message}", Toast.LENGTH_SHORT).show()
        }

        settingButton = findViewById(R.id.btn_setting)
        settingButton.setOnClickListener {
            startActivity(Intent(this, AccountListActivity::class.java))
        }
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The spinner stays up until hideProgressDialog is called; the completion listener gets this
     * activity and a new empty list for each fetch.
     */
    private fun showAccountsDialog() {
        showProgressDialog("Loading...")

        val accounts = arrayListOf<Account>()
        accountReference.get().addOnCompleteListener(
            ShowAccountsCompleteListener(
                this,
                accounts
            )
        )
    }

    private fun hideAccountsDialog() {
        dialogFragment?.dismiss()
    }

    /**
     * Request code 88 is matched in onActivityResult to reopen the account list afterwards.
     */
    fun navigateAccountForm(){
        val intent = Intent(this, AccountFormActivity::class.java)
        intent.putExtra("login", true)
        startActivityForResult(intent, 88)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is not checked, so the list reopens even when the form was cancelled.
        if (requestCode == 88) {
            showAccountsDialog()
        }
    }


    /**
     * Steps run in a fixed order: fill both fields, disable the username field, hide
     * PasswordCheck, focus Captcha, then show the keyboard after a delay.
     */
    fun setAccountOnWebview(username: String, password: String) {
        setAccount(username, password)
        disableUserName()
        hidePassword()
        moveCursorToCaptcha()
        showKeyboard()
    }

    /**
     * JSONObject.quote wraps each value in double quotes and escapes quotes and backslashes, so a
     * password such as ab"c becomes the literal "ab\"c" and cannot end the script string early.
     */
    @JavascriptInterface
    fun setAccount(username: String, password: String) {
        // Values are inserted as escaped JavaScript string literals
        val javascriptCode =
            """
            var usernameInput = document.getElementById('Username');
            var passwordInput = document.getElementById('Password');

            if (usernameInput && passwordInput) {
                usernameInput.value = ${JSONObject.quote(username)};
                passwordInput.value = ${JSONObject.quote(password)};
            }
        """.trimIndent()

        // post queues the script on the WebView's UI thread, so this method also works when called
        // from another thread.
        webView.post { webView.evaluateJavascript(javascriptCode, null) }
    }

    private fun hidePassword() {
        // JavaScript code to hide the element with ID "PasswordCheck"
        val javascriptCodeHide = """
                var passwordCheckElement = document.getElementById('PasswordCheck');
                if (passwordCheckElement) {
                    passwordCheckElement.style.display = 'none';
                }
            """.trimIndent()

        // Run the JavaScript code to hide the element
        webView.post { webView.evaluateJavascript(javascriptCodeHide, null) }
    }

    /**
     * Unlike setAccount and hidePassword, this and disableUserName call evaluateJavascript
     * directly, so they must run on the UI thread.
     */
    private fun moveCursorToCaptcha() {
        val javascriptCode = """
        var element = document.getElementById('Captcha');
        if (element) {
            element.focus();
        }
    """.trimIndent()

        webView.evaluateJavascript(javascriptCode, null)
    }

    /**
     * SHOW_FORCED keeps the keyboard open; the delay gives the Captcha focus time to take effect
     * first.
     */
    private fun showKeyboard() {
        webView.postDelayed({
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT)
        }, 500) // Jeda sebentar sebelum memunculkan keyboard (500 milidetik bisa disesuaikan)
    }

    private fun disableUserName(){
        val javascriptCode = """
            var element = document.getElementById('Username');
            if (element) {
                element.disabled = true;
            }
        """.trimIndent()

        webView.evaluateJavascript(javascriptCode, null)

    }

    /**
     * Only a dialog that is not showing gets a new message; a second call while it is open changes
     * nothing.
     */
    private fun showProgressDialog(message: String) {
        if (!progressDialog.isShowing) {
            progressDialog.setMessage(message)
            progressDialog.show()
        }
    }

    fun hideProgressDialog() {
        if (progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }

    private inner class MyWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            val url = request?.url.toString()
            loginPage = url.contains(loginPageUrl ?: "/account/login")
            if (loginPage) {
                showAccountsDialog()
            } else {
                hideAccountsDialog()
            }
            // http and https pages load in this WebView and the method returns true; other schemes
            // such as mailto: or tel: go to an app through ACTION_VIEW.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                view?.loadUrl(url)
                return true
            } else {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // With no app to handle the scheme, returning false lets the WebView try to
                    // load it itself.
                    return false
                }
            }
            return true
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            reloadLayout.visibility = View.GONE
            pageReady = false
        }

        /**
         * currentPageUrl keeps its previous value when the callback gives a null or empty URL.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            if (!url.isNullOrEmpty()) {
                currentPageUrl = url
            }

            pageReady = true
        }

        override fun onPageCommitVisible(view: WebView?, url: String?) {
            super.onPageCommitVisible(view, url)
            // The starting layout is hidden once the first page becomes visible and never shown
            // again.
            startingLayout.visibility = View.GONE
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            // WebResourceError.getDescription needs API 23, so on older devices errors are neither
            // shown nor reported. This overload also fires for subresources, not only the main
            // page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (error?.description?.contains("net::ERR_CACHE_MISS") == true) {
                    reloadLayout.visibility = View.VISIBLE
                } else {
                    // push() makes a new unique child key, so each error is stored as a separate
                    // entry under this device.
                    val errorKey = errorReference.push().key
                    if (errorKey != null) {
                        errorReference.child(errorKey).setValue(error?.description ?: "")
                    }
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.i("CHECK", "onReceivedError : ${error?.description}")
            }
        }
    }
}
