/*
 * Tests WebViewFragment inside a started WebviewActivity: WebView setup, the bridge callbacks,
 * link routing in the WebViewClient and in new windows, URLs arriving by intent, offline handling,
 * the back key, cookie restore, and an unreachable site API. Many results are finished on other
 * threads by the fragment or its view model, so tests poll with awaitMain instead of asserting at
 * once. CookieManager is shared across the whole process, so its cookies are cleared before each
 * test.
 */
package ru.ixtania.mobile.vipfish

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import androidx.core.view.isVisible
import androidx.navigation.fragment.findNavController
import network.JsonStringParser
import network.SiteApi
import org.json.JSONException
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import prefs.AppPrefs
import provider.EnvironmentProvider
import viewmodel.WebViewModel

@RunWith(RobolectricTestRunner::class)
class WebViewFragmentTest {
    private val baseUrl = app.getString(R.string.base_url)

    @Before
    fun clearCookies() = CookieManager.getInstance().removeAllCookies(null)

    @Test
    fun startSetsUpTheWebViewAndLoadsTheSite() {
        val webView = startWebView().second.webView
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertEquals(app.getString(R.string.user_agent_name), webView.settings.userAgentString)
        // last_seen is written during startup, so any positive value shows that startup ran that
        // far.
        assertTrue(savedPrefs().getLong("last_seen", 0) > 0)
    }

    @Test
    fun loginSyncsTheTokenAndLogoutClearsIt() {
        val bridge = startWebView().second.bridge
        val prefs = savedPrefs()
        // The site's answer for a session without token and user id saves neither.
        CookieManager.getInstance().setCookie(baseUrl, "session=no-token")
        bridge.postMessage("""{"name":"login"}""")
        Thread.sleep(500)
        // The cookie is saved even when the answer has no token, so waiting for it shows this
        // first login has finished before the nulls are checked.
        awaitMain { prefs.getString("cookie", null) == "session=no-token" }
        assertNull(prefs.getString("token", null) ?: prefs.getString("user_id", null))
        CookieManager.getInstance().setCookie(baseUrl, "session=user-7")
        bridge.postMessage("""{"name":"login"}""")
        // For this session the stub answers with a token and user id, and the cookie is saved
        // alongside them.
        awaitMain { prefs.getString("token", null) == "token-of-7" }
        assertEquals("7", prefs.getString("user_id", null))
        assertEquals("session=user-7", prefs.getString("cookie", null))
        // Logout is checked right after the call, with no wait, and clears both values to empty
        // strings rather than null.
        bridge.postMessage("""{"name":"logout"}""")
        assertEquals("", prefs.getString("token", null))
        assertEquals("", prefs.getString("user_id", null))
    }

    @Test
    fun loaderCallbackShowsAndHidesTheLoader() {
        val fragment = startWebView().second
        val loader = fragment.requireView().findViewById<View>(R.id.loader)
        // post calls the bridge on a background thread, as a page would, so the visibility change
        // must be handed to the main thread before this check.
        fragment.post("""{"name":"loader","visible":true}""")
        assertTrue(loader.isVisible)
        fragment.post("""{"name":"loader","visible":false}""")
        assertFalse(loader.isVisible)
    }

    /**
     * The test passes only if the malformed payload throws JSONException out of postMessage; an
     * unknown name is logged and does not throw.
     */
    @Test(expected = JSONException::class)
    fun unknownCallbackIsLoggedAndMalformedJsonThrows() {
        plantLogs()
        val bridge = startWebView().second.bridge
        bridge.postMessage("""{"name":"dance"}""")
        assertTrue(logged("wrong name params"))
        // This payload cannot be parsed, and the expected exception ends the test here.
        bridge.postMessage("{name")
    }

    @Test
    fun linksOpenOutsideOnThePaymentScreenOrInPlace() {
        val fragment = startWebView().second
        // Routing depends on the payment and external URL lists loaded from the site API, so the
        // test first waits until the view model holds them.
        fragment.awaitDomains()
        // Registers a browser for ACTION_VIEW so that external links resolve to an activity; its
        // process name is the package the later assertion expects.
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { processName = "org.browser" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("about:blank")), browser)
        val webView = fragment.webView
        val client = shadowOf(webView).webViewClient
        // A returned false means the WebView loads this page itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("${baseUrl}news")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://maps.yandex.ru/?pt=1")))
        assertEquals("https://maps.yandex.ru/?pt=1", shadowOf(app).nextStartedActivity.dataString)
        // This path is handed to the browser registered above instead of being loaded in place.
        client.shouldOverrideUrlLoading(webView, request("${baseUrl}law/terms"))
        assertEquals("org.browser", shadowOf(app).nextStartedActivity.`package`)
        // A new window's link is routed the same way: an in-app one loads in the page.
        val transport = webView.WebViewTransport()
        // onCreateWindow puts a new WebView into the transport, and links followed in that window
        // are sent back to the main WebView.
        shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
        shadowOf(transport.webView).webViewClient.shouldOverrideUrlLoading(transport.webView, request("${baseUrl}news/2"))
        assertEquals("${baseUrl}news/2", shadowOf(webView).lastLoadedUrl)
        // A payment path moves the fragment to the payment screen instead of loading the page.
        client.shouldOverrideUrlLoading(webView, request("${baseUrl}pay/3"))
        assertEquals(R.id.paymentFragment, fragment.findNavController().currentDestination?.id)
    }

    @Test
    fun intentUrlLoadsOnlyOnTheAppHost() {
        plantLogs()
        val (controller, fragment) = startWebView()
        // A subdomain of the base host still counts as the app host, so this URL loads.
        val ownUrl = baseUrl.replace("localhost", "shop.localhost") + "item/1"
        controller.pause().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(ownUrl))).resume()
        assertEquals(ownUrl, shadowOf(fragment.webView).lastLoadedUrl)
        fragment.webView.loadUrl("${baseUrl}news")
        // Resuming without a new intent leaves the current page as it is.
        controller.pause().resume()
        assertEquals("${baseUrl}news", shadowOf(fragment.webView).lastLoadedUrl)
        // A url extra on another host is refused and logged, and the current page stays.
        controller.pause().newIntent(Intent().putExtra("url", "https://elsewhere.example/x")).resume()
        assertEquals("${baseUrl}news", shadowOf(fragment.webView).lastLoadedUrl)
        assertTrue(logged("outside of the app host"))
    }

    @Test
    fun offlineShowsNoInternetViewAndRetryRechecks() {
        val fragment = startWebView().second
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val online = connectivity.activeNetworkInfo
        val noInternet = fragment.requireView().findViewById<View>(R.id.noInternetView)
        val retry = fragment.requireView().findViewById<View>(R.id.retryButton)
        // With no active network, the connectivity check finds no connection when retry is
        // clicked.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        retry.performClick()
        awaitMain { noInternet.isVisible }
        assertFalse(fragment.webView.isVisible)
        shadowOf(connectivity).setActiveNetworkInfo(online)
        // Restoring the saved network info lets the next retry find a connection and show the
        // WebView again.
        retry.performClick()
        awaitMain { fragment.webView.isVisible }
        assertFalse(noInternet.isVisible)
    }

    @Test
    fun backGoesBackInTheWebHistory() {
        val webView = startWebView().second.webView
        shadowOf(webView).setCanGoBack(true)
        // Robolectric's web view has no engine to hand keys on to its key listener: call it as View does.
        val listeners = ReflectionHelpers.callInstanceMethod<Any>(webView, "getListenerInfo")
        val keyListener = ReflectionHelpers.getField<View.OnKeyListener>(listeners, "mOnKeyListener")
        // When the WebView can go back, the back key is consumed (true) and turns into exactly one
        // goBack call.
        assertTrue(keyListener.onKey(webView, KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }

    @Test
    fun savedCookieIsRestoredWhenTheWebViewHasNone() {
        // A cookie saved in preferences is copied into the emptied CookieManager when the fragment
        // starts.
        AppPrefs(app).cookie = "session=user-7"
        startWebView()
        awaitMain { CookieManager.getInstance().getCookie(baseUrl) == "session=user-7" }
    }

    @Test
    fun unreachableApiIsHandledAndListsStayEmpty() {
        plantLogs()
        // The view model is built by hand against port 1 on localhost, so the load fails with a
        // refused connection.
        val api = SiteApi("http://localhost:1/", JsonStringParser())
        val viewModel = WebViewModel(api, AppPrefs(app), EnvironmentProvider.environment.errorHandler)
        viewModel.uiEvents.send(WebViewModel.UiEvent.Load(baseUrl))
        awaitMain { logged("ConnectException") }
        // The failure is logged and handled, and both URL lists stay empty.
        assertTrue(viewModel.uiState.value.externalUrls.isEmpty() && viewModel.uiState.value.paymentUrls.isEmpty())
    }
}
