/*
 * Maps the fragment_home layout id to a FragmentHomeBinding when DataBindingUtil binds a single
 * root view. Every other lookup answers null or 0, so no other layout gets a binding.
 */
package androidx.databinding

import android.view.View
import com.app.pro.R
import com.app.pro.databinding.FragmentHomeBinding

/** What the data binding plug-in would generate: the class DataBindingUtil creates. */
class DataBinderMapperImpl : DataBinderMapper() {
    override fun getDataBinder(component: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        if (layoutId == R.layout.fragment_home) FragmentHomeBinding(view) else null

    override fun getDataBinder(component: DataBindingComponent?, views: Array<View>, layoutId: Int): ViewDataBinding? = null
    override fun getLayoutId(tag: String?) = 0
    override fun convertBrIdToString(localId: Int): String? = null
}
