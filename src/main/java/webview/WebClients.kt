/*
 * Listeners for the main web view. KeyListener walks back through web history. WebViewHandler asks
 * WebViewFragment whether a link stays inside the app. WebChromeHandler routes links that open a
 * new window through that same decision.
 */
package webview

import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import ru.ixtania.mobile.vipfish.ui.fragments.WebViewFragment

/** Back goes back in the web history when there is one. */
class KeyListener(private val webView: WebView) : View.OnKeyListener {
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // Only Back's key-down, and only when there is history, is consumed; everything else
        // returns false and goes on to normal handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || event.action != KeyEvent.ACTION_DOWN || !webView.canGoBack()) return false
        webView.goBack()
        return true
    }
}

/** External links open outside; the rest stay in the app (payment links open the payment screen). */
class WebViewHandler(private val fragment: WebViewFragment) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // A true answer from handleUrlOverride means the main web view loads the link itself.
        if (WebViewFragment.handleUrlOverride(fragment, request.url)) return false
        WebViewFragment.openInExternalBrowser(fragment, request.url)
        return true
    }
}

/** A new window's first link is routed as a link of the page, then the window is dropped. */
class WebChromeHandler(private val fragment: WebViewFragment) : WebChromeClient() {
    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        val window = WebView(view.context)
        window.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(windowView: WebView, request: WebResourceRequest): Boolean {
                // The link is judged as if the main view had met it: if it stays inside, the main
                // view loads it; otherwise it has already been opened outside.
                if (!WebViewHandler(fragment).shouldOverrideUrlLoading(view, request)) view.loadUrl(request.url.toString())
                // The temporary window is destroyed after its first link, whatever the outcome.
                windowView.destroy()
                return true
            }
        }
        (resultMsg.obj as WebView.WebViewTransport).webView = window
        // Hands the new window back to the page before any link arrives in it.
        resultMsg.sendToTarget()
        return true
    }
}
