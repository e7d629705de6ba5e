/*
 * Parcelable token response with status flags, an optional user id and an optional token, kept
 * from shrinking.
 */
package ru.ixtania.mobile.vipfish.core.domain

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class TokenDTO(val status: Boolean, val responseStatus: Boolean?, val userId: Int?, val token: String?) : Parcelable
