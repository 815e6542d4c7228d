package com.lorlelin.apklogin.activity

import android.app.ProgressDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.lorlelin.apklogin.R
import com.lorlelin.apklogin.entities.Account
import com.lorlelin.apklogin.utils.getDeviceId
import com.lorlelin.apklogin.utils.loadDataFromSharedPreferences
import com.lorlelin.apklogin.utils.saveDataToSharedPreferences

class AccountFormActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var editTextUserName: EditText
    private lateinit var editTextPassword: EditText
    private lateinit var buttonSave: Button
    private lateinit var databaseReference: DatabaseReference
    private lateinit var progressDialog: ProgressDialog
    private var accountId: String? = null
    var login: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_form)

        // Initialize views
        btnBack = findViewById(R.id.button_back)
        editTextUserName = findViewById(R.id.editTextUserName)
        editTextPassword = findViewById(R.id.editTextPassword)
        buttonSave = findViewById(R.id.buttonSave)

        // Back button click listener
        btnBack.setOnClickListener {
            finish() // Go back to the previous activity
        }

        // Save or update account on button click
        buttonSave.setOnClickListener {
            saveAccount()
        }



        // Initialize Firebase Database reference
        databaseReference = FirebaseDatabase.getInstance().getReference(getString(R.string.app_name))
            .child("accounts")
            .child(getDeviceId(this))

        // Initialize the progress dialog
        progressDialog = ProgressDialog(this)
        progressDialog.setCancelable(false)

        // Check if Account ID is passed via Intent
        accountId = intent.getStringExtra("accountId")
        login = intent.getBooleanExtra("login", false)

        // If an accountId exists, load the existing account details to edit
        accountId?.let {
            loadAccountDetails(it)
        }
    }

    // Function to save or update account in Firebase
    private fun saveAccount() {
        val username = editTextUserName.text.toString()
        val password = editTextPassword.text.toString()

        if (username.isEmpty() || password.isEmpty()) {
            return
        }

        if (accountId != null) {
            // If accountId exists, update the account
            updateAccount(accountId!!, username, password)
        } else {
            // If accountId is null, create a new account
            createAccount(username, password)
        }
    }

    // Function to load account details from Firebase if editing
    private fun loadAccountDetails(accountId: String) {
        // Show the progress dialog
        showProgressDialog("Loading...")

        val accountRef = databaseReference.child(accountId)
        accountRef.get().addOnSuccessListener { dataSnapshot ->
            // Hide the progress dialog after data is loaded
            hideProgressDialog()
            if (dataSnapshot.exists()) {
                val username = dataSnapshot.child("username").getValue(String::class.java)

                // Load the password from SharedPreferences using the accountId
                val password = loadDataFromSharedPreferences(this, accountId)

                // Populate the EditText fields with the retrieved data
                editTextUserName.setText(username)
                editTextPassword.setText(password)
            }
        }.addOnFailureListener { error ->
            hideProgressDialog()
            Toast.makeText(this, "Fail, ${error.message}", Toast.LENGTH_SHORT).show()
        }
    }

    // Function to create a new account in Firebase
    private fun createAccount(username: String, password: String) {
        // Generate a new unique key for the account and include it as the `id` field
        val newAccountRef = databaseReference.push()
        val newAccountId = newAccountRef.key ?: return  // Get the generated key

        val newAccount = Account(id = newAccountId, username = username)

        // Show the progress dialog
        showProgressDialog("Creating...")

        // Save the account and the password in SharedPreferences with accountId
        saveDataToSharedPreferences(this, newAccountId, password)


        // Save the new account in Firebase
        databaseReference.child(newAccountId).setValue(newAccount)
            .addOnSuccessListener {
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!login) {
                        hideProgressDialog()
                    }
                    Toast.makeText(this, "Created", Toast.LENGTH_SHORT).show()
                    finish()
                }, 2000)
            }
            .addOnFailureListener { exception ->
                hideProgressDialog()
                Toast.makeText(this, "Fail, ${exception.message}", Toast.LENGTH_SHORT).show()
            }
    }

    // Function to update the existing account in Firebase
    private fun updateAccount(accountId: String, username: String, password: String) {
        // Show the progress dialog
        showProgressDialog("Updating...")

        val updatedAccountData = mapOf(
            "username" to username
        )

        // Save the account and the password in SharedPreferences with accountId
        saveDataToSharedPreferences(this, accountId, password)

        // Update the account in Firebase
        databaseReference.child(accountId).updateChildren(updatedAccountData)
            .addOnSuccessListener {
                // Hide the progress dialog after the update is successful
                hideProgressDialog()
                Toast.makeText(this, "Updated", Toast.LENGTH_SHORT).show()
                finish() // Go back to the previous activity
            }
            .addOnFailureListener { exception ->
                hideProgressDialog()
                Toast.makeText(this, "Fail, ${exception.message}", Toast.LENGTH_SHORT).show()
            }
    }

    override fun onDestroy() {
        hideProgressDialog()
        super.onDestroy()
    }

    // Show the progress dialog
    private fun showProgressDialog(message: String) {
        if (!progressDialog.isShowing) {
            progressDialog.setMessage(message)
            progressDialog.show()
        }
    }

    // Hide the progress dialog
    fun hideProgressDialog() {
        if (progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }
}
