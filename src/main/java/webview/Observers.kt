/*
 * Callbacks for WebViewFragment. The state callback only logs. Events load URLs or write cookies
 * into the web view's cookie store. Network changes swap the web view for the no-internet view. A
 * payment result reloads the page. Each callback reaches the views through
 * BindingFactory()(fragment), so it needs the fragment's view.
 */
package webview

import android.os.Bundle
import android.webkit.CookieManager
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import logging.Logger
import ru.ixtania.mobile.vipfish.ui.fragments.BindingFactory
import ru.ixtania.mobile.vipfish.ui.fragments.WebViewFragment
import viewmodel.WebViewModel

class ViewModelStateObserver(private val fragment: WebViewFragment) : (WebViewModel.UiState) -> Unit {
    override fun invoke(state: WebViewModel.UiState) {
        Logger.log("${fragment.javaClass.simpleName} state: $state")
    }
}

class EventObserver(private val fragment: WebViewFragment) : (WebViewModel.Event) -> Unit {
    override fun invoke(event: WebViewModel.Event) {
        when (event) {
            is WebViewModel.Event.LoadUrl -> BindingFactory()(fragment).webView.loadUrl(event.url)
            // A cookie header holds several pairs; the store takes one at a time.
            is WebViewModel.Event.SetCookie -> event.cookie.split(";").forEach {
                // Each pair is stored under baseUrl, so " a=1; b=2" sets a=1 and b=2 separately.
                CookieManager.getInstance().setCookie(fragment.baseUrl, it.trim())
            }
        }
    }
}

/** Shows NoInternetView and hides the web view while offline, the reverse when online. */
class NetworkStateObserver(private val fragment: WebViewFragment) : (Boolean) -> Unit {
    override fun invoke(isConnected: Boolean) {
        BindingFactory()(fragment).noInternetView.isVisible = !isConnected
        fragment.setWebViewVisible(isConnected)
    }
}

/** The retry button's action: checks the network again. */
class PageLoadListener(private val fragment: WebViewFragment) : () -> Unit {
    override fun invoke() = fragment.networkConnectionManager.check()
}

/** Reloads the page when the payment screen reports back. */
class NavigationObserver(private val fragment: WebViewFragment) : Observer<Bundle> {
    override fun onChanged(value: Bundle) {
        // A result that arrives once the view is gone is skipped, because the binding needs the
        // view.
        fragment.view?.let { BindingFactory()(fragment).webView.reload() }
    }
}
