/*
 * Holds the fragment_home views, looked up once by id in the constructor, plus a view model field
 * a caller may set. Every binding hook is empty, so the views change only when code sets them
 * directly.
 */
package com.app.pro.databinding

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import com.app.customView.ServerSpinner
import com.app.pro.R
import com.app.ui.home.HomeViewModel

/** What the data binding plug-in would generate for fragment_home (no layout expressions). */
class FragmentHomeBinding(root: View) : ViewDataBinding(null as Any?, root, 0) {
    /**
     * The !! makes construction fail at once if the layout lacks any of these ids.
     */
    val expiryDateTextView: TextView = root.findViewById(R.id.expiryDateTextView)!!
    val spinner: ServerSpinner = root.findViewById(R.id.spinner)!!
    val connectionButton: Button = root.findViewById(R.id.connectionButton)!!
    val connectionStateTextView: TextView = root.findViewById(R.id.connectionStateTextView)!!
    val connectionDetailsLayout: LinearLayout = root.findViewById(R.id.connectionDetailsLayout)!!
    val sessionTimeTextView: TextView = root.findViewById(R.id.sessionTimeTextView)!!
    val packetReceivedTextView: TextView = root.findViewById(R.id.packetReceivedTextView)!!
    val downloadSpeedTextView: TextView = root.findViewById(R.id.downloadSpeedTextView)!!
    val uploadSpeedTextView: TextView = root.findViewById(R.id.uploadSpeedTextView)!!
    var viewModel: HomeViewModel? = null

    init {
        // Tags the root with this binding, which is how DataBindingUtil.getBinding(root) finds
        // this same object.
        setRootTag(root)
    }

    override fun executeBindings() {}
    override fun invalidateAll() {}
    override fun hasPendingBindings() = false
    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false
    override fun setVariable(variableId: Int, variable: Any?) = false
}
