/*
 * Shows Account rows from item_account, each with its username and a delete button. A tap on the
 * row or on the button is passed to the AccountAdapterListener together with that row's account.
 * The showDelete flag decides whether the delete button is visible.
 */
package com.lorlelin.apklogin.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorlelin.apklogin.R
import com.lorlelin.apklogin.entities.Account

class AccountAdapter(private val accountList: List<Account>,
                     private val listener: AccountAdapterListener,
                     private val showDelete: Boolean = true
) : RecyclerView.Adapter<AccountAdapter.ViewHolder>() {

    /**
     * Looks up both views once, when the row is inflated, so each later bind reuses them.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textUserName: TextView = view.findViewById(R.id.textUserName)
        val buttonDelete: ImageButton = view.findViewById(R.id.button_delete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_account, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position indexes accountList directly, so getItemCount must report the size of this
        // same list.
        val account = accountList[position]
        holder.textUserName.text = account.username
        // A new click listener is set on every bind, so a recycled holder always reports the
        // account it now shows.
        holder.itemView.setOnClickListener { listener.onNavigateAccount(account) }

        // The delete control is hidden where deleting is not offered (the accounts dialog)
        holder.buttonDelete.visibility = if (showDelete) View.VISIBLE else View.GONE
        holder.buttonDelete.setOnClickListener { listener.onDeleteAccount(account) }
    }

    override fun getItemCount(): Int = accountList.size
}
