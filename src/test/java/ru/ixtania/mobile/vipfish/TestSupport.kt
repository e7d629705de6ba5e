/*
 * Shared helpers for the Robolectric tests: they start WebviewActivity, find the WebViewFragment
 * shown inside nested navigation hosts, and reach its WebView, JavaScript bridge and view model.
 * Robolectric keeps the main looper paused, so work posted from other threads runs only when a
 * test idles it by hand, which awaitMain and post do. A fixed request object and Timber logging
 * routed to ShadowLog let tests call the WebViewClient directly and check log text.
 */
package ru.ixtania.mobile.vipfish

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import ru.ixtania.mobile.vipfish.ui.activities.WebviewActivity
import ru.ixtania.mobile.vipfish.ui.fragments.WebViewFragment
import timber.log.Timber
import viewmodel.WebViewModel

/**
 * Robolectric creates a fresh application for each test, so preferences read through it start
 * empty in every test.
 */
val app: VipFishApp get() = RuntimeEnvironment.getApplication() as VipFishApp

fun savedPrefs() = app.getSharedPreferences("app_prefs", 0)

/** Runs the main looper until [done] holds; the site API stub answers on other threads. */
fun awaitMain(done: () -> Boolean) {
    // 300 rounds with a 10 ms sleep allow about three seconds before failing; the looper is idled
    // before each check, so a condition that already holds returns without sleeping.
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("not reached in time")
}

fun startWebView(intent: Intent = Intent(app, WebviewActivity::class.java)): Pair<ActivityController<WebviewActivity>, WebViewFragment> {
    val controller = Robolectric.buildActivity(WebviewActivity::class.java, intent).setup()
    // setup() runs create, start, post-create, resume and visible, so the fragment is attached and
    // its view is built before it is looked up.
    return controller to shownFragment(controller.get()) as WebViewFragment
}

/**
 * The screen sits two levels down: the activity's primary navigation fragment is a host, and that
 * host's child manager holds the visible fragment; each !! fails the test at once if a level is
 * missing.
 */
fun shownFragment(activity: WebviewActivity) =
    activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment!!

val WebViewFragment.webView: WebView get() = requireView().findViewById(R.id.webView)

/**
 * Reads back the object the WebView holds under "eventHandler"; the cast fails if something else
 * is registered under that name.
 */
val WebViewFragment.bridge get() = shadowOf(webView).getJavascriptInterface("eventHandler") as WebViewFragment.JsBridge

/** Posts as a page does: the WebView calls the bridge off the main thread. */
fun WebViewFragment.post(json: String) = Thread { bridge.postMessage(json) }.apply { start() }.join().also { shadowOf(Looper.getMainLooper()).idle() }

/** The fragment's own view model, as the fragment obtains it. */
fun WebViewFragment.awaitDomains() =
    awaitMain { ViewModelProvider(this, vmFactory)[WebViewModel::class.java].uiState.value.paymentUrls.isNotEmpty() }

/**
 * Every field except the URL is fixed (a main-frame GET with a gesture and no headers), so calls
 * to shouldOverrideUrlLoading differ only by URL.
 */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Sends what the app logs through Timber to Robolectric's log. */
fun plantLogs() = Timber.uprootAll().also { Timber.plant(Timber.DebugTree()) }

/**
 * Matches a substring of any message logged so far in the test, from any tag or level.
 */
fun logged(text: String) = ShadowLog.getLogs().any { text in it.msg }
