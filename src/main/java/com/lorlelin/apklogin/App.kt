/*
 * At process start, allows WebView content debugging only when the app is debuggable, then
 * initializes the default Firebase app from this context.
 */
package com.lorlelin.apklogin

import android.app.Application
import android.content.pm.ApplicationInfo
import android.webkit.WebView
import com.google.firebase.FirebaseApp

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        initWebContentDebugMode()
        FirebaseApp.initializeApp(this)
    }

    private fun initWebContentDebugMode() {
        // Masks out FLAG_DEBUGGABLE; any nonzero result means the flag is set.
        val debuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        WebView.setWebContentsDebuggingEnabled(debuggable)
    }
}
