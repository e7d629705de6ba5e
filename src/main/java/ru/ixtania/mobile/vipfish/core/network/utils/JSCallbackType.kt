/*
 * Parcelable enum of the JS callback kinds NONE, LOADER, SBP, LOGIN and LOGOUT, with an empty
 * companion.
 */
package ru.ixtania.mobile.vipfish.core.network.utils

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
enum class JSCallbackType : Parcelable {
    NONE, LOADER, SBP, LOGIN, LOGOUT;

    companion object
}
