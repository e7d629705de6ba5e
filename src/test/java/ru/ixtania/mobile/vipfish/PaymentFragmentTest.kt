/*
 * Robolectric tests of the payment screen opened from the page's sbp callback. A paid order
 * returns a confirmed result and reloads the page, and the close item returns with no status. A
 * bank link with no app shows the no-app message, and an API failure shows its error text in a
 * snackbar. Each outcome is read from the navigation result the web view fragment receives, or
 * from the views and the saved prefs.
 */
package ru.ixtania.mobile.vipfish

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.findNavController
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ru.ixtania.mobile.vipfish.ui.fragments.PaymentFragment
import ru.ixtania.mobile.vipfish.ui.fragments.WebViewFragment

@RunWith(RobolectricTestRunner::class)
class PaymentFragmentTest {
    /**
     * Built on the base URL, so the payment form is an http(s) link that the payment web view
     * loads in place.
     */
    private val payUrl = app.getString(R.string.base_url) + "pay/form"

    /** Opens the payment screen from the page's sbp callback. */
    private fun open(orderId: String): Pair<WebViewFragment, PaymentFragment> {
        val (controller, webFragment) = startWebView()
        // The sbp callback carries the form URL, the order id and an amount of 100; the payment
        // fragment is then taken as the fragment shown.
        webFragment.post("""{"name":"sbp","url":"$payUrl","orderId":"$orderId","amount":100}""")
        return webFragment to shownFragment(controller.get()) as PaymentFragment
    }

    private fun PaymentFragment.webView() = requireView().findViewById<android.webkit.WebView>(R.id.webView)

    /**
     * Waits until the result has arrived and navigation is back at the web view screen, then
     * returns that result.
     */
    private fun awaitResult(webFragment: WebViewFragment) = webFragment.run {
        awaitMain { navigationEvents().value != null && findNavController().currentDestination?.id == R.id.webViewFragment }
        navigationEvents().value!!
    }

    @Test
    fun paidPaymentDeliversTheResultAndCloses() {
        val webFragment = startWebView().second
        // No amount here, so the parsed amount is 0.
        webFragment.post("""{"name":"sbp","url":"$payUrl","orderId":"paid-1"}""")
        val result = awaitResult(webFragment)
        // The result carries the site's status string under result_key.
        assertEquals("CONFIRMED", result.getString("result_key"))
        assertTrue(result.getBoolean("payment_fragment_success_key"))
        // The -1 default would reveal a key that was never written; after payment it must read 0.
        assertEquals(0, savedPrefs().getLong("payment_start_time", -1))
        // The web view page reloads once the result comes back.
        assertTrue(shadowOf(webFragment.webView).reloadInvocations > 0)
    }

    @Test
    fun closeItemClosesWithoutStatus() {
        val (webFragment, payment) = open("waiting-2")
        // Waits for the bank page the site names for this order before closing.
        awaitMain { shadowOf(payment.webView()).lastLoadedUrl.endsWith("bank-2") }
        payment.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_item_close, 0)
        val result = awaitResult(webFragment)
        // Closing by hand gives no status and no success flag.
        assertNull(result.getString("result_key"))
        assertFalse(result.getBoolean("payment_fragment_success_key"))
    }

    @Test
    fun bankLinkWithNoAppShowsTheMessage() {
        val webView = open("unknown-9").second.webView()
        val client = shadowOf(webView).webViewClient
        // An intent: link must start a browsable activity; checkActivities(true) then makes
        // Robolectric throw when a started activity has no handler.
        client.shouldOverrideUrlLoading(webView, request("intent://pay#Intent;scheme=bankapp;package=ru.bank;end"))
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_BROWSABLE))
        shadowOf(app).checkActivities(true)
        // The client still consumes a bankapp: link that no app can take.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("bankapp://pay?id=2")))
        awaitMain { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The no-app message is shown as an alert dialog.
        assertEquals(app.getString(R.string.no_app), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // The payment web view stays on the payment form.
        assertEquals(payUrl, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun apiErrorShowsInASnackbar() {
        val payment = open("unknown-9").second
        // Opening the screen stores a start time above 0.
        assertTrue(savedPrefs().getLong("payment_start_time", 0) > 0)
        assertEquals(payUrl, shadowOf(payment.webView()).lastLoadedUrl)
        val root = payment.requireActivity().window.decorView
        awaitMain { root.findViewById<View>(com.google.android.material.R.id.snackbar_text) != null }
        val text = root.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text
        // The snackbar shows the IOException message from SiteApi unchanged, with the path and the
        // status code.
        assertEquals("api/payments/unknown-9 answered 404", text.toString())
    }
}
