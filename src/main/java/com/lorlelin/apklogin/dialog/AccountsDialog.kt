/*
 * Shows a non-cancelable dialog that lists accounts in a RecyclerView, with add and cancel
 * actions, and passes the user's choices to an AccountsDialogListener. The list and the listener
 * arrive only through the constructor and are not saved in arguments, which is why onCreate
 * dismisses any restored instance. Row taps come back from AccountAdapter through the
 * AccountAdapterListener methods. onStart caps the window width to fit the screen.
 */
package com.lorlelin.apklogin.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorlelin.apklogin.R
import com.lorlelin.apklogin.adapter.AccountAdapter
import com.lorlelin.apklogin.adapter.AccountAdapterListener
import com.lorlelin.apklogin.entities.Account

class AccountsDialog(private val accountList: List<Account> = emptyList(),
                     private val listener: AccountsDialogListener? = null
): DialogFragment(),
    AccountAdapterListener {
    private lateinit var adapter: AccountAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog restored after its activity was recreated has lost its accounts and listener
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        val builder = AlertDialog.Builder(requireContext())
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.accounts_dialog, null)

        builder.setView(view)

        // Configura el RecyclerView
        val recyclerView = view.findViewById<RecyclerView>(R.id.userNameRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)

        adapter = AccountAdapter(accountList, this, false)
        recyclerView.adapter = adapter

        // Configura el botón de añadir cuenta
        val btnAddAccount = view.findViewById<TextView>(R.id.addAccount)
        btnAddAccount.setOnClickListener { listener?.onNavigateAccountForm() }

        // Configura el botón de cancelar
        val btnCancel = view.findViewById<TextView>(R.id.btnCancel)
        btnCancel.setOnClickListener { listener?.onCancel() }

        // Muestra u oculta el emptyView según si hay cuentas en la lista
        val emptyView = view.findViewById<TextView>(R.id.emptyView)
        emptyView.visibility = if (accountList.isEmpty()) View.VISIBLE else View.GONE

        // Oculta el RecyclerView si la lista está vacía
        recyclerView.visibility = if (accountList.isNotEmpty()) View.VISIBLE else View.GONE

        // The back press and outside touches no longer close the dialog, so it stays open until it
        // is dismissed from code.
        isCancelable = false

        return builder.create()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A transparent window background leaves only the inflated layout visible, instead of the
        // default dialog window background behind it.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun onStart() {
        super.onStart()
        validateWidth()
    }

    /**
     * Takes the smaller of the dimension resource and 85% of the screen width, with the height
     * wrapping the content. For example, on a 1080 px wide screen the limit is 918 px, so a 1000
     * px dimension becomes 918 and an 800 px dimension stays 800.
     */
    private fun validateWidth() {

        var width = resources.getDimensionPixelSize(R.dimen.width_dialog_items)

        val metrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(metrics)

        val percent = (metrics.widthPixels * 0.85).toInt()
        width = minOf(width, percent)

        dialog?.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Forwards a row tap to the listener; with no listener the tap does nothing.
     */
    override fun onNavigateAccount(account: Account) {
        listener?.onClickAccount(account)
    }

    override fun onDeleteAccount(account: Account) {
    }
}
