/*
 * Wraps one private SharedPreferences file. Every write goes through androidx edit, which applies
 * asynchronously, and reads return defaults for absent keys.
 */
package prefs

import android.content.Context
import androidx.core.content.edit

class AppPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    /**
     * True until completeFirstStart stores false.
     */
    val isFirstStart: Boolean
        get() = prefs.getBoolean("first_start", true)

    /**
     * Reads 0 until a time has been stored.
     */
    var notificationFirstDate: Long
        get() = prefs.getLong("notification_first_date", 0)
        set(value) = prefs.edit { putLong("notification_first_date", value) }

    /** The site's cookie, kept so that it outlives the web view's own store. */
    var cookie: String?
        get() = prefs.getString("cookie", null)
        set(value) = prefs.edit { putString("cookie", value) }

    fun completeFirstStart() = prefs.edit { putBoolean("first_start", false) }

    fun savePushToken(token: String) = prefs.edit { putString("push_token", token) }

    fun saveLastSeen(time: Long) = prefs.edit { putLong("last_seen", time) }

    fun saveToken(token: String) = prefs.edit { putString("token", token) }

    fun saveUserId(userId: String) = prefs.edit { putString("user_id", userId) }

    fun setPaymentStartTime(time: Long) = prefs.edit { putLong("payment_start_time", time) }

}
