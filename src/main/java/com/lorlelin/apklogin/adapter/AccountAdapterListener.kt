/*
 * Callbacks that AccountAdapter uses to report a row tap or a delete tap.
 */
package com.lorlelin.apklogin.adapter

import com.lorlelin.apklogin.entities.Account

interface AccountAdapterListener {
    fun onNavigateAccount(account: Account)
    fun onDeleteAccount(account: Account)
}
