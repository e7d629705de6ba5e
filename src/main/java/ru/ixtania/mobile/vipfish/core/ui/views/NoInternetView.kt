/*
 * ConstraintLayout that inflates view_no_internet into itself and forwards its retry button's
 * clicks to a callback set by the caller.
 */
package ru.ixtania.mobile.vipfish.core.ui.views

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import by.kirich1409.viewbindingdelegate.EagerViewBindingProperty
import by.kirich1409.viewbindingdelegate.LazyViewBindingProperty
import by.kirich1409.viewbindingdelegate.ViewBindingProperty
import ru.ixtania.mobile.vipfish.R
import ru.ixtania.mobile.vipfish.core.ui.databinding.ViewNoInternetBinding

class NoInternetView(
    context: Context, attrs: AttributeSet?
) : ConstraintLayout(context, attrs, 0) {
    private val bindingDelegate: ViewBindingProperty<NoInternetView, ViewNoInternetBinding> =
        if (isInEditMode) {
            EagerViewBindingProperty(ViewNoInternetBinding.bind(this))
        } else {
            // Binds lazily on first access, which comes after init has inflated the layout, so
            // retryButton can be found.
            LazyViewBindingProperty { view: NoInternetView -> ViewNoInternetBinding.bind(view) }
        }
    private val binding by bindingDelegate

    init {
        inflate(context, R.layout.view_no_internet, this)
    }

    /**
     * The first call triggers the lazy bind. Each later call replaces the previous listener.
     */
    fun setOnRetryClickListener(callback: () -> Unit) {
        binding.retryButton.setOnClickListener { callback() }
    }
}
