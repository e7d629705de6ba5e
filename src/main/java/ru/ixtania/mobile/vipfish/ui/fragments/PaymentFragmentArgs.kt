/*
 * Reads the payment screen's arguments from a Bundle: a missing url throws
 * IllegalArgumentException, and paymentId may be null.
 */
package ru.ixtania.mobile.vipfish.ui.fragments

import android.os.Bundle
import androidx.navigation.NavArgs

class PaymentFragmentArgs(val url: String, val paymentId: String?) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = PaymentFragmentArgs(
            requireNotNull(bundle.getString("url")) { "Argument \"url\" is missing" },
            bundle.getString("paymentId")
        )
    }
}
