package ya

import android.view.View
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import androidx.viewbinding.ViewBinding
import ru.ixtania.mobile.vipfish.R

class FragmentPaymentBinding private constructor(private val rootView: View, val toolbar: Toolbar, val webView: WebView) :
    ViewBinding {
    override fun getRoot() = rootView

    companion object {
        @JvmStatic
        fun bind(view: View) = FragmentPaymentBinding(view, view.findViewById(R.id.toolbar), view.findViewById(R.id.webView))
    }
}
