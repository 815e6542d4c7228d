/*
 * Robolectric tests of MainActivity, the WebView shell. start writes the config node
 * (main-page-url, login-page-url) before launching, because the activity reads it on launch. The
 * tests call the WebViewClient callbacks directly with request and error, then check
 * ShadowWebView, the layouts, the account dialog fragment, toasts and started intents.
 * RecordingWebView replaces the WebView shadow in the fill test, so every evaluated script can be
 * checked.
 */
package com.lorlelin.apklogin

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.recyclerview.widget.RecyclerView
import com.lorlelin.apklogin.activity.AccountListActivity
import com.lorlelin.apklogin.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val loginPage = "https://site.test/login"
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * This is the client that the activity set on its WebView, read back through the shadow.
     */
    private val client: WebViewClient get() = webView.webViewClient
    private val webView get() = shadowOf(activity.webView)
    /**
     * Reads false when no dialog fragment or no dialog exists.
     */
    private val dialogShows get() = activity.dialogFragment?.dialog?.isShowing == true

    @Before
    fun setUp() = newDevice()

    /**
     * By default the login URL is the relative /login, which the activity must match against full
     * URLs such as loginPage. A null value removes the key, so the config then has no
     * login-page-url.
     */
    private fun start(loginPageUrl: String? = "/login") {
        database().child("config").setValue(mapOf("main-page-url" to MAIN_PAGE, "login-page-url" to loginPageUrl))
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    private fun navigate(url: String) {
        // Calls the client as WebView would for a link; the return value is ignored, and the tests
        // check what the activity itself loads or starts.
        client.shouldOverrideUrlLoading(activity.webView, request(url))
        idle()
    }

    private fun visibility(id: Int) = activity.findViewById<View>(id).visibility

    private fun dialogView(id: Int): View = activity.dialogFragment!!.dialog!!.findViewById(id)

    private val dialogList get() = dialogView(R.id.userNameRecyclerView) as RecyclerView

    private fun pressBack() {
        // Sends a full key press, down and then up.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun launchLoadsMainPageFromConfigAndHidesStartingLayoutWhenVisible() {
        start()
        assertEquals(MAIN_PAGE, webView.lastLoadedUrl)
        assertEquals(View.VISIBLE, visibility(R.id.starting_layout))
        // The starting layout is hidden only once the page becomes visible, not when loading
        // starts.
        client.onPageCommitVisible(activity.webView, MAIN_PAGE)
        assertEquals(View.GONE, visibility(R.id.starting_layout))
    }

    @Test
    fun cacheMissShowsReloadLayoutWhoseButtonsReloadAndGoHome() {
        start()
        client.onPageFinished(activity.webView, "https://site.test/page")
        // ERR_CACHE_MISS shows the reload layout and, unlike other errors, is not stored under
        // error.
        client.onReceivedError(activity.webView, request("https://site.test/page"), error("net::ERR_CACHE_MISS"))
        assertEquals(View.VISIBLE, visibility(R.id.reload_layout))
        assertFalse(database().child("error").get().result.exists())

        activity.window.decorView.click(R.id.btn_reload)
        assertEquals("https://site.test/page/", webView.lastLoadedUrl)
        activity.window.decorView.click(R.id.btn_home)
        assertEquals(MAIN_PAGE, webView.lastLoadedUrl)
        // The reload layout stays up until a new page starts.
        client.onPageStarted(activity.webView, MAIN_PAGE, null)
        assertEquals(View.GONE, visibility(R.id.reload_layout))
    }

    @Test
    fun otherPageErrorIsStoredUnderDevice() {
        start()
        // Any other error is stored as a child under error/<ANDROID_ID>, and the reload layout
        // stays hidden.
        client.onReceivedError(activity.webView, request(MAIN_PAGE), error("net::ERR_NAME_NOT_RESOLVED"))
        val errors = database().child("error").child(DEVICE).get().result.children
        assertEquals(listOf("net::ERR_NAME_NOT_RESOLVED"), errors.map { it.getValue(String::class.java) })
        assertEquals(View.GONE, visibility(R.id.reload_layout))
    }

    @Test
    fun backGoesBackInWebViewElseLeaves() {
        start()
        webView.pushEntryToHistory(MAIN_PAGE)
        webView.pushEntryToHistory("https://site.test/news")
        // With two history entries the first back goes back in the WebView; the second finds no
        // history and finishes the activity.
        pressBack()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)
        pressBack()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun webLinksLoadInWebViewOtherSchemesOpenOutside() {
        start()
        navigate("https://site.test/news")
        assertEquals("https://site.test/news", webView.lastLoadedUrl)
        // A non-web scheme is not loaded; it is handed to an ACTION_VIEW intent with the same URI.
        navigate("mailto:help@site.test")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("mailto:help@site.test"), intent.data)
    }

    @Test
    fun settingsButtonOpensAccountList() {
        start()
        activity.window.decorView.click(R.id.btn_setting)
        assertEquals(AccountListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun loginPageShowsDialogWithAccountsAndOtherPagesHideIt() {
        saveAccount("a1", "alice", "pw1")
        start()
        // A query string still counts as the login page.
        navigate("$loginPage?returnUrl=/")
        assertTrue(dialogShows)
        assertEquals(listOf("alice"), dialogList.rows())
        assertEquals(View.GONE, dialogView(R.id.emptyView).visibility)
        // The dialog's rows have no delete control.
        assertEquals(View.GONE, dialogList.getChildAt(0)
            .findViewById<View>(R.id.button_delete).visibility)
        navigate("https://site.test/home")
        assertFalse(dialogShows)

        navigate(loginPage)
        // A recreate while the dialog is up must not restore the fragment; it appears again only
        // on the next navigation to the login page.
        controller.recreate()
        idle()
        assertEquals(emptyList<Any>(), activity.supportFragmentManager.fragments)
        navigate(loginPage)
        assertTrue(dialogShows)
    }

    @Test
    fun withoutLoginPageUrlAccountLoginCountsAndNoAccountsShowEmptyView() {
        // Without login-page-url, a URL whose path is /account/login counts as the login page, and
        // an empty account list shows emptyView in place of the list.
        start(loginPageUrl = null)
        navigate("https://site.test/account/login")
        assertTrue(dialogShows)
        assertEquals(View.VISIBLE, dialogView(R.id.emptyView).visibility)
        assertEquals(View.GONE, dialogView(R.id.userNameRecyclerView).visibility)
    }

    @Test
    @Config(shadows = [RecordingWebView::class])
    fun pickingAccountFillsLoginPage() {
        // The password p"w checks that a quote is escaped inside the injected script.
        saveAccount("a1", "alice", "p\"w")
        start()
        navigate(loginPage)
        // onPageFinished marks the login page as ready; without it, a pick only shows a toast.
        client.onPageFinished(activity.webView, loginPage)
        dialogList.getChildAt(0).performClick()
        assertFalse(dialogShows)

        // The scripts run from posted tasks, so idle before reading them.
        idle()
        val javascript = (Shadow.extract(activity.webView) as RecordingWebView).scripts.joinToString("\n")
        assertTrue(javascript.contains("usernameInput.value = \"alice\";"))
        assertTrue(javascript.contains("passwordInput.value = \"p\\\"w\";"))
        assertTrue(javascript.contains("getElementById('Username');\nif (element) {\n    element.disabled = true;"))
        assertTrue(javascript.contains("passwordCheckElement.style.display = 'none';"))
        assertTrue(javascript.contains("getElementById('Captcha');\nif (element) {\n    element.focus();"))
        // The keyboard is shown only after a delay of up to 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        assertTrue(shadowOf(inputMethodManager).isSoftInputVisible)
    }

    @Test
    fun pickOrAddBeforePageIsReadyOnlyAsksToWait() {
        saveAccount("a1", "alice", "pw1")
        start()
        navigate(loginPage)
        dialogList.getChildAt(0).performClick()
        dialogView(R.id.addAccount).performClick()
        idle()
        assertEquals("Sedang memuat halaman, silahkan ditunggu...", ShadowToast.getTextOfLatestToast())
        // Both the pick and the add show the wait toast, so the count is 2, and neither a script
        // nor an activity start follows.
        assertEquals(2, ShadowToast.shownToastCount())
        assertTrue(dialogShows)
        assertEquals(null, webView.lastEvaluatedJavascript)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun addAccountFromDialogReturnsToDialogWithNewAccount() {
        start()
        navigate(loginPage)
        client.onPageFinished(activity.webView, loginPage)
        dialogView(R.id.addAccount).performClick()
        assertFalse(dialogShows)
        val started = shadowOf(activity).nextStartedActivityForResult
        // The form is started for a result with request code 88, and the dialog is closed
        // meanwhile.
        assertEquals(88, started.requestCode)

        val form = openForm(started.intent)
        form.fill("bob", "pw2")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(form.isFinishing)

        // Any returned result re-opens the dialog, here with code 0, and the dialog reloads the
        // accounts and shows bob.
        shadowOf(activity).receiveResult(started.intent, 0, null)
        idle()
        assertTrue(dialogShows)
        assertEquals(listOf("bob"), dialogList.rows())
    }

    @Test
    fun cancelClosesDialogAndGoesBack() {
        start()
        webView.pushEntryToHistory(MAIN_PAGE)
        webView.pushEntryToHistory("https://site.test/news")
        navigate(loginPage)
        // Cancel closes the dialog and goes back exactly once in the WebView history.
        dialogView(R.id.btnCancel).performClick()
        assertFalse(dialogShows)
        assertEquals(1, webView.goBackInvocations)
    }

    @Test
    fun cancelWithoutHistoryLoadsMainPage() {
        start()
        navigate(loginPage)
        dialogView(R.id.btnCancel).performClick()
        // Without history, cancel loads MAIN_PAGE in place of going back.
        assertEquals(0, webView.goBackInvocations)
        assertEquals(MAIN_PAGE, webView.lastLoadedUrl)
    }
}

// Keeps every script the page gets, where ShadowWebView keeps the last
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Keeps scripts in call order, so the fill test can search them all at once.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        // The super call keeps lastEvaluatedJavascript working, so other checks still see the last
        // script.
        super.evaluateJavascript(script, callback)
    }
}
