package com.lorlelin.apklogin

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start, not a test: it plays the home screen's part under Robolectric. It starts the manifest's
 * launcher activity on a device with an ANDROID_ID, over the stand-in database loaded from
 * stubs/database.json, and prints what the screen holds. Run it with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        System.setProperty("firebase.database.file", "stubs/database.json")
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "launcher-device")

        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcherClass = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcherClass, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        fun shows(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
        println("Started ${activity.javaClass.name}")
        println("WebView loaded: ${shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl}")
        println("starting_layout shows: ${shows(R.id.starting_layout)}, reload_layout shows: ${shows(R.id.reload_layout)}")
    }
}
