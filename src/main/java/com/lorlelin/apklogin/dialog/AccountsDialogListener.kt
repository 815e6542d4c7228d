/*
 * Callbacks that AccountsDialog fires for its add, cancel and account-row actions.
 */
package com.lorlelin.apklogin.dialog

import com.lorlelin.apklogin.entities.Account

interface AccountsDialogListener {
    fun onNavigateAccountForm()
    fun onClickAccount(account: Account)
    fun onCancel()
}
