/*
 * Packs a payment URL, an optional order id and an amount into a navigation action and its
 * argument bundle.
 */
package webview

import androidx.core.os.bundleOf
import ru.ixtania.mobile.vipfish.R

data class PaymentArgs(val paymentUrl: String, val orderId: String?, val amount: Long) {
    val actionId = R.id.action_webViewFragment_to_paymentFragment
    /**
     * The order id goes under the "paymentId" key and may be null.
     */
    val arguments = bundleOf("url" to paymentUrl, "paymentId" to orderId, "amount" to amount)
}
