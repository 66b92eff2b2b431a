/*
 * Backs the ServerSpinner dialog with an in-memory list of servers. clear and addItems change the
 * list and notify it, and each row is a simple_list_item_1 text view showing the server's country.
 */
package com.app.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.app.pro.model.Server

/** The servers of the spinner's list, each shown by its country. */
class ServerSpinnerAdapter : BaseAdapter() {

    private val items = ArrayList<Server>()

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    fun addItems(servers: List<Server>) {
        items.addAll(servers)
        notifyDataSetChanged()
    }

    override fun getCount() = items.size

    override fun getItem(position: Int) = items[position]

    /**
     * The id is just the position, so an item click's id equals its index.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused as it is; only its text is rewritten.
        val view = convertView as TextView?
            ?: LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
        view.text = items[position].country
        return view
    }
}
