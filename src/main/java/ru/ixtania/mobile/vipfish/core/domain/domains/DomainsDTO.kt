/*
 * Parcelable holding two domain lists, payment domains and allowed domains, kept from shrinking.
 */
package ru.ixtania.mobile.vipfish.core.domain.domains

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
class DomainsDTO(
    val paymentsDomains: List<String>,
    val allowDomains: List<String>
) : Parcelable
