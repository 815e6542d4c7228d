/*
 * Shared helpers for the Robolectric tests: a fresh device and database per test, seeding of
 * accounts, running the main looper, opening and filling the account form, reading RecyclerView
 * rows, and fake WebResourceRequest and WebResourceError objects for calling WebViewClient
 * directly.
 */
package com.lorlelin.apklogin

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import com.lorlelin.apklogin.activity.AccountFormActivity
import com.lorlelin.apklogin.entities.Account
import com.lorlelin.apklogin.utils.saveDataToSharedPreferences
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val DEVICE = "device-1"
const val MAIN_PAGE = "https://site.test/"

val app get() = RuntimeEnvironment.getApplication()

// A new device: its ANDROID_ID set as on a real one, and an empty database
fun newDevice() {
    // Clears the static instance field of FirebaseDatabase, so the next getInstance builds a new,
    // empty tree and no data leaks between tests.
    FirebaseDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    // The value must equal DEVICE, because accounts are stored under the ANDROID_ID.
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, DEVICE)
}

/**
 * Every node sits under a root named after the app_name string.
 */
fun database() = FirebaseDatabase.getInstance().getReference(app.getString(R.string.app_name))

fun accounts() = database().child("accounts").child(DEVICE)

fun DataSnapshot.text(path: String) = child(path).getValue(String::class.java)

fun saveAccount(id: String, username: String, password: String) {
    // Only the id and username go to the database; the password goes to shared preferences under
    // the same id.
    accounts().child(id).setValue(Account(id, username))
    saveDataToSharedPreferences(app, id, password)
}

/**
 * Runs every task already due on the main looper, which includes database listener deliveries;
 * delayed tasks need idleFor.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun openForm(intent: Intent): AccountFormActivity {
    // setup runs the form up to resumed, and the idle lets its database reads arrive.
    val form = Robolectric.buildActivity(AccountFormActivity::class.java, intent).setup().get()
    idle()
    return form
}

// Types the username and password into the form and taps Save
fun AccountFormActivity.fill(username: String, password: String) {
    findViewById<EditText>(R.id.editTextUserName).setText(username)
    findViewById<EditText>(R.id.editTextPassword).setText(password)
    window.decorView.click(R.id.buttonSave)
    idle()
}

/**
 * Reads only rows that are laid out as children, and keeps them in screen order.
 */
fun RecyclerView.rows() = (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.textUserName).text.toString() }

fun View.click(id: Int) = findViewById<View>(id).performClick()

/**
 * Always a main-frame GET with a user gesture and no redirect, like a tapped link.
 */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

fun error(description: String) = object : WebResourceError() {
    // The code is always ERROR_UNKNOWN, so only the description tells the errors apart.
    override fun getErrorCode() = WebViewClient.ERROR_UNKNOWN
    override fun getDescription(): CharSequence = description
}
