/*
 * Keeps the payment page's web links in its own web view and passes every other link to
 * PaymentFragment.openExternalUri.
 */
package ru.ixtania.mobile.vipfish.ui.fragments

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** http(s) loads in place; any other scheme (bank apps, intent:) goes out of the app. */
class PaymentWebViewClient(private val fragment: PaymentFragment) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // The scheme check ignores case, and returning false lets the web view load the URL
        // itself; a URL with no scheme matches neither, so it goes out.
        if (request.url.scheme.equals("http", true) || request.url.scheme.equals("https", true)) return false
        fragment.openExternalUri(request.url)
        return true
    }
}
