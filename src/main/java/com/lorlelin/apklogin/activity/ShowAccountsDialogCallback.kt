/*
 * Turns account dialog events into MainActivity actions. Choosing an account or opening the
 * account form only proceeds while pageReady is true, and otherwise shows a "page is loading"
 * toast. The password is read from shared preferences under the account id, not taken from the
 * Account object. Cancel dismisses the dialog and steps back in WebView history, or loads the main
 * page when there is no history.
 */
package com.lorlelin.apklogin.activity

import android.widget.Toast

import com.lorlelin.apklogin.dialog.AccountsDialogListener
import com.lorlelin.apklogin.entities.Account
import com.lorlelin.apklogin.utils.loadDataFromSharedPreferences

class ShowAccountsDialogCallback(private val activity: MainActivity) : AccountsDialogListener {
    override fun onClickAccount(account: Account) {
        if (activity.pageReady) {
            activity.dialogFragment?.dismiss()
            val password = loadDataFromSharedPreferences(activity.applicationContext, account.id)
            activity.setAccountOnWebview(account.username, password)
        } else {
            Toast.makeText(
                activity.applicationContext,
                "Sedang memuat halaman, silahkan ditunggu...",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onNavigateAccountForm() {
        if (activity.pageReady) {
            activity.dialogFragment?.dismiss()
            activity.navigateAccountForm()
        } else {
            Toast.makeText(
                activity.applicationContext,
                "Sedang memuat halaman, silahkan ditunggu...",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onCancel() {
        activity.dialogFragment?.dismiss()
        if (activity.webView.canGoBack()) {
            activity.webView.goBack()
        } else {
            // When there is no history and mainPageUrl is null, this loads an empty URL.
            activity.webView.loadUrl(activity.mainPageUrl ?: "")
        }
    }
}
