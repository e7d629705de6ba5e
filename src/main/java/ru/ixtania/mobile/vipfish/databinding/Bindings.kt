/*
 * View bindings for the main activity, the web view activity and the two web view fragments. Each
 * bind looks up its child views by id once and keeps them in that binding instance. Callers must
 * pass the inflated layout root, since every lookup starts from the view passed in.
 */
package ru.ixtania.mobile.vipfish.databinding

import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.viewbinding.ViewBinding
import com.google.android.material.bottomnavigation.BottomNavigationView
import ru.ixtania.mobile.vipfish.R
import ru.ixtania.mobile.vipfish.core.ui.views.LoaderView
import ru.ixtania.mobile.vipfish.core.ui.views.NoInternetView

/** Written as the view binding generator writes them, as is core.ui's. */
class ActivityMainBinding private constructor(private val rootView: LinearLayout, val bottomBar: BottomNavigationView) :
    ViewBinding {
    override fun getRoot() = rootView

    companion object {
        @JvmStatic
        fun bind(view: View) = ActivityMainBinding(view as LinearLayout, view.findViewById(R.id.bottomBar))
    }
}

/**
 * Only the root view: no child views of the web view activity are bound.
 */
class ActivityWebviewBinding private constructor(private val rootView: View) : ViewBinding {
    override fun getRoot() = rootView

    companion object {
        @JvmStatic
        fun bind(view: View) = ActivityWebviewBinding(view)
    }
}

class FragmentWebviewBinding private constructor(
    private val rootView: View,
    val webView: WebView,
    val loader: LoaderView,
    val noInternetView: NoInternetView
) : ViewBinding {
    override fun getRoot() = rootView

    companion object {
        @JvmStatic
        fun bind(view: View) = FragmentWebviewBinding(
            view, view.findViewById(R.id.webView), view.findViewById(R.id.loader), view.findViewById(R.id.noInternetView)
        )
    }
}

class FragmentPaymentBinding private constructor(private val rootView: View, val toolbar: Toolbar, val webView: WebView) :
    ViewBinding {
    override fun getRoot() = rootView

    companion object {
        @JvmStatic
        fun bind(view: View) = FragmentPaymentBinding(view, view.findViewById(R.id.toolbar), view.findViewById(R.id.webView))
    }
}
