package prefs

import android.content.Context
import androidx.core.content.edit

class AppPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    val isFirstStart: Boolean
        get() = prefs.getBoolean(FIRST_START, true)

    /** Seconds since the epoch of the first start. */
    var notificationFirstDate: Long
        get() = prefs.getLong(NOTIFICATION_FIRST_DATE, 0)
        set(value) = prefs.edit { putLong(NOTIFICATION_FIRST_DATE, value) }

    /** The site's cookie, kept so that it outlives the web view's own store. */
    var cookie: String?
        get() = prefs.getString(COOKIE, null)
        set(value) = prefs.edit { putString(COOKIE, value) }

    fun completeFirstStart() = prefs.edit { putBoolean(FIRST_START, false) }

    fun savePushToken(token: String) = prefs.edit { putString(PUSH_TOKEN, token) }

    fun saveLastSeen(time: Long) = prefs.edit { putLong(LAST_SEEN, time) }

    fun saveToken(token: String) = prefs.edit { putString(TOKEN, token) }

    fun saveUserId(userId: String) = prefs.edit { putString(USER_ID, userId) }

    fun setPaymentStartTime(time: Long) = prefs.edit { putLong(PAYMENT_START_TIME, time) }

    companion object {
        const val FIRST_START = "first_start"
        const val NOTIFICATION_FIRST_DATE = "notification_first_date"
        const val COOKIE = "cookie"
        const val PUSH_TOKEN = "push_token"
        const val LAST_SEEN = "last_seen"
        const val TOKEN = "token"
        const val USER_ID = "user_id"
        const val PAYMENT_START_TIME = "payment_start_time"
    }
}
