/*
 * A text view that acts as a spinner. A click opens an AlertDialog listing the adapter's rows, and
 * picking a row puts that server's country in the text and passes the server to the listener.
 * Adapter and listener are both set after construction; until setAdapter is called, a click does
 * nothing.
 */
package com.app.customView

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import com.app.pro.model.Server
import com.app.ui.home.ServerSpinnerAdapter

/** Shows the chosen server; a tap lists the adapter's servers to pick one. */
class ServerSpinner(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    private var adapter: ServerSpinnerAdapter? = null
    private var listener: OnItemSelectedListener? = null

    interface OnItemSelectedListener {
        fun onItemSelected(item: Server)
    }

    init {
        setOnClickListener {
            adapter?.let { adapter ->
                AlertDialog.Builder(context).setAdapter(adapter) { _, which ->
                    val server = adapter.getItem(which)
                    text = server.country
                    // The text is set before the listener runs, so a listener that reads the text
                    // already sees the new country.
                    listener?.onItemSelected(server)
                }.show()
            }
        }
    }

    fun setAdapter(adapter: ServerSpinnerAdapter) {
        this.adapter = adapter
    }

    fun setOnItemSelectedListener(listener: OnItemSelectedListener) {
        this.listener = listener
    }
}
