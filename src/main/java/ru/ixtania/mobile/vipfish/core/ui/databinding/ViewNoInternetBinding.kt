/*
 * Binds the no-internet view to its retry button; bind expects the layout root that holds
 * R.id.retryButton.
 */
package ru.ixtania.mobile.vipfish.core.ui.databinding

import android.view.View
import android.widget.Button
import androidx.viewbinding.ViewBinding
import ru.ixtania.mobile.vipfish.R

class ViewNoInternetBinding private constructor(private val rootView: View, val retryButton: Button) : ViewBinding {
    override fun getRoot() = rootView

    companion object {
        @JvmStatic
        fun bind(view: View) = ViewNoInternetBinding(view, view.findViewById(R.id.retryButton))
    }
}
