/*
 * Reads the device's Android ID and stores or loads strings in the private "MyPrefs" file, where a
 * missing key loads as an empty string.
 */
package com.lorlelin.apklogin.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings

@SuppressLint("HardwareIds")
fun getDeviceId(context: Context): String {
    return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}
fun saveDataToSharedPreferences(context: Context, key: String, data: String) {
    val sharedPreferences: SharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
    val editor: SharedPreferences.Editor = sharedPreferences.edit()
    editor.putString(key, data)
    // apply returns before the write reaches disk, though later reads in the same process see the
    // new value at once.
    editor.apply()
}

fun loadDataFromSharedPreferences(context: Context, key: String): String {
    val sharedPreferences: SharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
    return sharedPreferences.getString(key, "") ?: ""
}
