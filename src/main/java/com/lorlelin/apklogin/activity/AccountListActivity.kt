package com.lorlelin.apklogin.activity

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.lorlelin.apklogin.R
import com.lorlelin.apklogin.adapter.AccountAdapter
import com.lorlelin.apklogin.adapter.AccountAdapterListener
import com.lorlelin.apklogin.entities.Account
import com.lorlelin.apklogin.utils.getDeviceId

class AccountListActivity : AppCompatActivity(), AccountAdapterListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: AccountAdapter
    private lateinit var accountList: MutableList<Account>
    private lateinit var databaseReference: DatabaseReference
    private lateinit var progressDialog: ProgressDialog
    private lateinit var valueEventListener: ValueEventListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_list)

        // Initialize Firebase Database reference
        databaseReference = FirebaseDatabase.getInstance().getReference(getString(R.string.app_name))
            .child("accounts")
            .child(getDeviceId(this))

        // Initialize the progress dialog
        progressDialog = ProgressDialog(this)
        progressDialog.setCancelable(false)

        // Initialize RecyclerView
        recyclerView = findViewById(R.id.account_list)
        accountList = mutableListOf()
        adapter = AccountAdapter(accountList, this)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)

        // Add account button
        val btnAdd = findViewById<ImageButton>(R.id.button_add)
        val btnBack = findViewById<ImageButton>(R.id.button_back)
        btnAdd.setOnClickListener {
            startActivity(Intent(this, AccountFormActivity::class.java))
        }

        // Back button click listener
        btnBack.setOnClickListener {
            finish() // Go back to the previous activity
        }

        // Fetch accounts from the Firebase Realtime Database
        fetchAccounts()
    }

    // Fetch accounts from Firebase
    private fun fetchAccounts() {
        // Show the progress dialog
        showProgressDialog("Loading...")

        valueEventListener = databaseReference.addValueEventListener(object : ValueEventListener {
            @SuppressLint("NotifyDataSetChanged")
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                accountList.clear() // Clear the previous list to avoid duplicates
                for (accountSnapshot in dataSnapshot.children) {
                    val accountId = accountSnapshot.key ?: ""
                    val username = accountSnapshot.child("username").getValue(String::class.java) ?: ""
                    accountList.add(Account(id = accountId, username = username))
                }

                // Notify the adapter that the data has changed
                adapter.notifyDataSetChanged()

                // Hide the progress dialog after data is loaded
                hideProgressDialog()
            }

            override fun onCancelled(databaseError: DatabaseError) {
                hideProgressDialog()
                Toast.makeText(applicationContext, "Fail, ${databaseError.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        databaseReference.removeEventListener(valueEventListener)
    }

    // Implement the onNavigateAccount method from AccountAdapterListener
    override fun onNavigateAccount(account: Account) {
        val intent = Intent(this, AccountFormActivity::class.java).apply {
            putExtra("accountId", account.id) // Pass the account ID for editing
        }
        startActivity(intent)
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onDeleteAccount(account: Account) {
        // Show the progress dialog
        showProgressDialog("Deleting...")

        val accountId = account.id
        // Delete the account from the Firebase Realtime Database
        databaseReference.child(accountId).removeValue()
            .addOnSuccessListener {
                // Remove the account from the list
                accountList.remove(account)
                // Notify the adapter that the data has changed
                adapter.notifyDataSetChanged()

                // Hide the progress dialog after the data is loaded
                hideProgressDialog()
                Toast.makeText(this, "Deleted", Toast.LENGTH_SHORT).show()
            }
            .addOnFailureListener { exception ->
                hideProgressDialog()
                Toast.makeText(this, "Fail, ${exception.message}", Toast.LENGTH_SHORT).show()
            }
    }

    // Show the progress dialog
    private fun showProgressDialog(message: String) {
        if (!progressDialog.isShowing) {
            progressDialog.setMessage(message)
            progressDialog.show()
        }
    }

    // Hide the progress dialog
    private fun hideProgressDialog() {
        if (progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }
}
