/*
 * Builds the account picker from a finished Firebase read. On success it refills the shared list
 * from the snapshot's children and opens an AccountsDialog wired to ShowAccountsDialogCallback. On
 * failure it shows a toast. Both paths hide the activity's progress dialog.
 */
package com.lorlelin.apklogin.activity

import android.widget.Toast
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DataSnapshot
import com.lorlelin.apklogin.dialog.AccountsDialog
import com.lorlelin.apklogin.entities.Account

class ShowAccountsCompleteListener(private val activity: MainActivity, private val accountList: MutableList<Account>): OnCompleteListener<DataSnapshot> {
    override fun onComplete(task: Task<DataSnapshot>) {
        if (task.isSuccessful) {
            // The list is cleared first, so a repeated load replaces the entries instead of
            // appending duplicates.
            accountList.clear()
            task.result.children.forEach {
                // A missing key or username becomes an empty string, so every child still yields
                // an Account.
                val id = it.key ?: ""
                val username = it.child("username").getValue(String::class.java) ?: ""
                val account = Account(id, username)
                accountList.add(account)
            }
            activity.hideProgressDialog()
            activity.dialogFragment = AccountsDialog(accountList, ShowAccountsDialogCallback(activity))
            activity.dialogFragment?.show(activity.supportFragmentManager, AccountsDialog::class.java.name)
        } else {
            activity.hideProgressDialog()
            Toast.makeText(activity.applicationContext, "Fail, ${task.exception?.message}", Toast.LENGTH_SHORT).show()
        }
    }

}
