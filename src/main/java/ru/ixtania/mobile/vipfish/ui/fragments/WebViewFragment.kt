/*
 * Shows the app's web site in a WebView and connects that page to native screens. The lifecycle
 * callbacks set up the WebView, pass pause, resume and destroy on to it, and send UiEvents to
 * WebViewModel. State, events, network changes and navigation come back through observer and
 * handler objects that receive this fragment and call its public methods and companion helpers.
 * The page's JavaScript reaches native code through JsBridge.postMessage, which updates login,
 * cookie and preference state or opens the payment screen. baseUrl sets the host that incoming
 * URLs may load and the URL whose cookies are read.
 */
package ru.ixtania.mobile.vipfish.ui.fragments

import analytics.Analytics
import analytics.AnalyticsEvent
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import base.BaseFragment
import by.kirich1409.viewbindingdelegate.viewBinding
import di.AppComponent.DiComponent
import extensions.observeFlow
import javax.inject.Inject
import logging.Logger
import network.JsonStringParser
import network.NetworkConnectionManager
import org.json.JSONException
import prefs.AppPrefs
import ru.ixtania.mobile.vipfish.R
import ru.ixtania.mobile.vipfish.core.network.utils.JSCallbackType
import viewmodel.WebViewModel
import webview.EventObserver
import webview.KeyListener
import webview.NavigationObserver
import webview.NetworkStateObserver
import webview.PageLoadListener
import webview.PaymentArgs
import webview.ViewModelStateObserver
import webview.WebChromeHandler
import webview.WebViewHandler

class WebViewFragment : BaseFragment(R.layout.fragment_webview) {

    @Inject
    lateinit var baseUrl: String
    @Inject
    lateinit var appPrefs: AppPrefs
    @Inject
    lateinit var networkConnectionManager: NetworkConnectionManager
    @Inject
    lateinit var analytics: Analytics
    @Inject
    lateinit var jsonStringParser: JsonStringParser
    @Inject
    lateinit var vmFactory: ViewModelProvider.Factory

    /**
     * The store comes from this fragment itself, so the ViewModel is scoped to it. vmFactory is
     * read only when viewModel is first used, so injection must be done by then.
     */
    private val viewModel: WebViewModel by createViewModelLazy(
        WebViewModel::class,
        ViewModelStoreProvider(FragmentProvider(this)),
        factoryProducer = { vmFactory }
    )
    /**
     * The binding is built from requireView(), so it may only be used while the fragment has a
     * view.
     */
    private val binding by viewBinding(BindingFactory())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Load carries the base URL and is sent before Reload, so the reload acts on a URL that is
        // already set.
        viewModel.uiEvents.send(WebViewModel.UiEvent.Load(baseUrl))
        viewModel.uiEvents.send(WebViewModel.UiEvent.Reload)
    }

    override fun onDestroyView() {
        // This uses the same name that onViewCreated registers. The binding is used before
        // super.onDestroyView, while the view still exists.
        binding.webView.removeJavascriptInterface("eventHandler")
        binding.webView.destroy()
        super.onDestroyView()
    }

    override fun onPause() {
        binding.webView.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        binding.webView.onResume()

        // The activity intent's extra "url" or data URI is loaded once, then removed. If both are
        // present, the data URI is loaded last.
        requireActivity().intent?.let { intent ->
            val bundle = intent.extras
            val data = intent.data
            bundle?.getString("url")?.let { url -> loadAppUrl(url) }
            data?.let { loadAppUrl(it.toString()) }
            intent.removeExtra("url")
            intent.data = null
        }
    }

    /**
     * Intent-supplied URLs are loaded only when they pass isAppUrl; anything else is logged and
     * dropped.
     */
    private fun loadAppUrl(url: String) {
        if (isAppUrl(url)) {
            binding.webView.loadUrl(url)
        } else {
            Logger.logError("Url is outside of the app host: $url")
        }
    }

    /**
     * Returns false when the base or the target has no host, or the target has no scheme.
     */
    private fun isAppUrl(url: String): Boolean {
        val base = Uri.parse(baseUrl)
        val target = Uri.parse(url)
        val baseHost = base.host ?: return false
        val host = target.host ?: return false
        val scheme = target.scheme ?: return false
        val schemeAllowed = scheme.equals("https", true) || scheme.equals(base.scheme, true)
        // The host check ignores case and also accepts subdomains. With base host a.com,
        // shop.a.com passes, but evila.com fails because the suffix must include the leading dot.
        return schemeAllowed && (host.equals(baseHost, true) || host.endsWith(".$baseHost", true))
    }

    override fun onStart() {
        super.onStart()
        appPrefs.saveLastSeen(System.currentTimeMillis())
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        with(binding) {
            webView.settings.javaScriptEnabled = true
            // The page calls JsBridge under this name, and onDestroyView removes it again.
            webView.addJavascriptInterface(JsBridge(), "eventHandler")
            webView.settings.domStorageEnabled = true
            webView.settings.userAgentString = getString(R.string.user_agent_name)
            webView.settings.setSupportMultipleWindows(true)

            webView.webViewClient = WebViewHandler(this@WebViewFragment)
            webView.webChromeClient = WebChromeHandler(this@WebViewFragment)
            webView.setOnKeyListener(KeyListener(webView))

            noInternetView.setOnRetryClickListener(PageLoadListener(this@WebViewFragment))
        }

        // Network state is collected for the view's lifetime, and check() is then called
        // explicitly to request the current state.
        networkConnectionManager.networkState().observeFlow(viewLifecycleOwner, NetworkStateObserver(this))

        networkConnectionManager.check()

        navigationEvents().observe(this, NavigationObserver(this))

        viewModel.uiState.observeFlow(viewLifecycleOwner, ViewModelStateObserver(this))
        viewModel.events.observeFlow(viewLifecycleOwner, EventObserver(this))

        // The same cookie string, which may be null if none is stored, is sent first as CookieInit
        // and then as CookieSync.
        val cookie = CookieManager.getInstance().getCookie(baseUrl)
        viewModel.uiEvents.send(WebViewModel.UiEvent.CookieInit(cookie))
        viewModel.uiEvents.send(WebViewModel.UiEvent.CookieSync(cookie))
    }

    fun setWebViewVisible(visible: Boolean) {
        if (visible) {
            val url = binding.webView.url
            // When the view is shown, a reload is requested only if the WebView has never loaded a
            // URL.
            if (url.isNullOrEmpty()) {
                viewModel.uiEvents.send(WebViewModel.UiEvent.Reload)
            }
        }
        with(binding) {
            if (visible) {
                webView.isVisible = true
            } else {
                // Hiding also hides the loader, but showing leaves the loader as it is, because
                // JsBridge LOADER messages control it.
                loader.isGone = true
                webView.isGone = true
            }
        }
    }

    fun openPaymentScreen(paymentUrl: String, orderId: String?, amount: Long) {
        // The event is tracked before the navigation check, so it is recorded even when navigation
        // is refused.
        analytics.track(AnalyticsEvent("open_payment_screen", emptyMap()))
        val args = PaymentArgs(paymentUrl, orderId, amount)
        val navController = findNavController()
        // Navigate only when the current destination knows the action
        if (navController.currentDestination?.getAction(args.actionId) != null) {
            // NavController.navigate throws IllegalArgumentException for an action the destination
            // lacks, which is why the check above is made first.
            navController.navigate(args.actionId, args.arguments, null)
        } else {
            Logger.logError(
                "Current destination '${navController.currentDestination?.label}' doesn't know how to navigate to '$args'"
            )
        }
    }

    override fun inject() {
        DiComponent.get().inject(this)
    }

    companion object {

        fun handleUrlOverride(
            fragment: WebViewFragment,
            uri: Uri,
        ): Boolean {
            val externalUrls = fragment.viewModel.uiState.value.externalUrls
            val paymentUrls = fragment.viewModel.uiState.value.paymentUrls

            val stringUrl = uri.toString()
            // The lists are matched by substring. External URLs are checked first, so a URL that
            // matches both lists returns false and does not open the payment screen.
            return when {
                externalUrls.any(stringUrl::contains) -> {
                    false
                }

                paymentUrls.any(stringUrl::contains) -> {
                    // Payment links found in the page carry no order id and an amount of 0.
                    fragment.openPaymentScreen(stringUrl, null, 0L)
                    true
                }

                else -> true
            }
        }

        fun openInExternalBrowser(fragment: WebViewFragment, uri: Uri) {
            // Add hook for maps:
            val uriString = if (uri.toString().contains("maps.yandex.ru")) {
                uri.toString().replace("intent", "https")
            } else {
                uri.toString()
            }

            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(uriString)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }

            // Resolving a plain about:blank view intent finds the browser that handles generic web
            // links.
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("about:blank"))
            val resolveInfoList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                fragment.requireContext().packageManager.queryIntentActivities(
                    browserIntent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
                )
            } else {
                fragment.requireContext().packageManager.queryIntentActivities(browserIntent, PackageManager.MATCH_DEFAULT_ONLY)
            }

            // An empty result list makes the index throw; runCatching turns that into a null
            // package name.
            val packageName: String? = runCatching {
                resolveInfoList[0].activityInfo.processName
            }.onFailure {
                Logger.log("No default browser app")
            }.getOrNull()
            // The intent is pinned to that package only for URIs containing "law" and only when a
            // package name was found. Otherwise the system chooses the handler.
            if (uriString.contains("law") && packageName.isNullOrEmpty().not()) {
                intent.setPackage(packageName)
            }
            fragment.startActivity(intent)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    inner class JsBridge {

        @Suppress("unused")
        @JavascriptInterface
        @Throws(JSONException::class)
        fun postMessage(value: String) {
            // Methods marked with @JavascriptInterface run on a WebView background thread, not the
            // main thread. A JSONException from parsing goes back to the JavaScript caller.
            when (jsonStringParser.parseCallbackType(value)) {
                JSCallbackType.LOGOUT -> { // Удаление токена (при выходе)
                    CookieManager.getInstance().getCookie(baseUrl).also {
                        viewModel.uiEvents.send(WebViewModel.UiEvent.CookieSave(it))
                    }
                    // The cookie is saved before the stored token and user id are overwritten.
                    appPrefs.saveToken("")
                    appPrefs.saveUserId("")

                }

                JSCallbackType.LOGIN -> { // При входе
                    // The login state is sent before the cookie is saved and synced.
                    viewModel.uiEvents.send(WebViewModel.UiEvent.LoginState(true))
                    CookieManager.getInstance().getCookie(baseUrl).also {
                        viewModel.uiEvents.send(WebViewModel.UiEvent.CookieSave(it))
                        viewModel.uiEvents.send(WebViewModel.UiEvent.CookieSync(it))
                    }
                }

                JSCallbackType.LOADER -> {
                    // View changes are posted to the main thread. If the view is already gone,
                    // view is null and nothing is posted.
                    view?.post { binding.loader.isVisible = jsonStringParser.isLoaderVisible(value) }
                }

                JSCallbackType.SBP -> {
                    // Parsing runs on the bridge thread, and only the navigation is posted to the
                    // main thread.
                    jsonStringParser.parseSbp(value).let {
                        view?.post { openPaymentScreen(it.url, it.orderId, it.amount) }
                    }
                }

                else -> {
                    // Any other callback type only logs an error.
                    Logger.logError("wrong name params")
                }
            }
        }
    }
}
