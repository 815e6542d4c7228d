/*
 * Robolectric tests of AccountListActivity and AccountFormActivity against the in-process
 * database. Each test starts on a new device with an empty database and seeds accounts with
 * saveAccount. It then opens the screens, clicks their controls and checks the database, the
 * passwords in shared preferences and the rows of the list. Database listeners deliver their
 * snapshots as tasks posted to the main looper, so the tests call idle after each write before
 * they check the list.
 */
package com.lorlelin.apklogin

import android.app.ProgressDialog
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.lorlelin.apklogin.activity.AccountFormActivity
import com.lorlelin.apklogin.activity.AccountListActivity
import com.lorlelin.apklogin.utils.loadDataFromSharedPreferences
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    private lateinit var controller: ActivityController<AccountListActivity>
    /**
     * Reads the current activity each time, so it stays valid after the controller moves through
     * the lifecycle.
     */
    private val list get() = controller.get()

    @Before
    fun setUp() = newDevice()

    private fun openList() {
        // setup runs create, start and resume; the idle after it delivers the first database
        // snapshot to the list.
        controller = Robolectric.buildActivity(AccountListActivity::class.java).setup()
        idle()
    }

    private val listView get() = list.findViewById<RecyclerView>(R.id.account_list)

    @Test
    fun listShowsThisDevicesAccountsAndFollowsChanges() {
        saveAccount("a1", "alice", "pw1")
        // An account stored under another device id must not show, because the list reads only
        // accounts/<ANDROID_ID>.
        database().child("accounts/other-device/a9").setValue(mapOf("username" to "mallory"))
        openList()
        // The loading dialog must be dismissed once the first snapshot has arrived.
        assertFalse((ShadowDialog.getLatestDialog() as ProgressDialog).isShowing)
        assertEquals(listOf("alice"), listView.rows())

        // A write made after the list is open must show up without reopening it, because the list
        // listens for changes.
        saveAccount("a2", "bob", "pw2")
        idle()
        assertEquals(listOf("alice", "bob"), listView.rows())

        list.window.decorView.click(R.id.button_back)
        assertTrue(list.isFinishing)
        // After the activity is destroyed, a later save must leave the adapter at 2 rows, so the
        // list no longer receives updates once it is closed.
        controller.pause().stop().destroy()
        saveAccount("a3", "carol", "pw3")
        idle()
        assertEquals(2, listView.adapter!!.itemCount)
    }

    @Test
    fun addButtonCreatesAccountWithPasswordOnDevice() {
        openList()
        list.window.decorView.click(R.id.button_add)
        val form = openForm(shadowOf(list).nextStartedActivity)
        form.fill("bob", "secret")
        // A new account does not finish the form at once; the form closes after the 2 second idle
        // below, with a "Created" toast.
        assertFalse(form.isFinishing)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("Created", ShadowToast.getTextOfLatestToast())
        assertTrue(form.isFinishing)
        val account = accounts().get().result.children.single()
        // The stored id field must equal the key that push generated.
        assertEquals(account.key, account.text("id"))
        assertEquals("bob", account.text("username"))
        // The password is kept only in shared preferences, under the account key.
        assertEquals("secret", loadDataFromSharedPreferences(app, account.key!!))
        assertEquals(listOf("bob"), listView.rows())
    }

    @Test
    fun emptyUsernameOrPasswordSavesNothing() {
        val form = openForm(Intent(app, AccountFormActivity::class.java))
        // Two attempts, each with one field empty: neither may write anything or close the form.
        form.fill("bob", "")
        form.fill("", "secret")
        assertFalse(accounts().get().result.exists())
        assertFalse(form.isFinishing)
    }

    @Test
    fun tapOnRowOpensFormToEditAccount() {
        saveAccount("a1", "alice", "old")
        openList()
        listView.getChildAt(0).performClick()
        val form = openForm(shadowOf(list).nextStartedActivity)
        // The form is prefilled from the database, and the password comes from shared preferences.
        assertEquals("alice", form.findViewById<EditText>(R.id.editTextUserName).text.toString())
        assertEquals("old", form.findViewById<EditText>(R.id.editTextPassword).text.toString())

        form.fill("alicia", "new")
        // An edit keeps key a1 and finishes the form without the delay that a new account has.
        assertEquals("Updated", ShadowToast.getTextOfLatestToast())
        assertTrue(form.isFinishing)
        assertEquals("alicia", accounts().get().result.child("a1").text("username"))
        assertEquals("new", loadDataFromSharedPreferences(app, "a1"))
        assertEquals(listOf("alicia"), listView.rows())

        // An accountId with no data must still dismiss the loading dialog.
        openForm(Intent(app, AccountFormActivity::class.java).putExtra("accountId", "gone"))
        assertFalse((ShadowDialog.getLatestDialog() as ProgressDialog).isShowing)
    }

    @Test
    fun deleteControlRemovesAccount() {
        saveAccount("a1", "alice", "pw1")
        saveAccount("a2", "bob", "pw2")
        openList()
        // The first row is alice (a1), so only a2 may remain afterwards.
        listView.getChildAt(0).click(R.id.button_delete)
        idle()
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("a2"), accounts().get().result.children.map { it.key })
        assertEquals(listOf("bob"), listView.rows())
    }
}
