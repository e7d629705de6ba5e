/*
 * FrameLayout that inflates view_loader into itself when built, through the constructor that XML
 * inflation calls.
 */
package ru.ixtania.mobile.vipfish.core.ui.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import ru.ixtania.mobile.vipfish.R

class LoaderView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    init {
        inflate(context, R.layout.view_loader, this)
    }
}
