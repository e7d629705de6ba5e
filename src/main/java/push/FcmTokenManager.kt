/*
 * Fetches the push token asynchronously and stores it only on success; a failed fetch stores
 * nothing.
 */
package push

import com.google.firebase.messaging.FirebaseMessaging
import prefs.AppPrefs

class FcmTokenManager(private val appPrefs: AppPrefs) {
    fun refreshToken() {
        FirebaseMessaging.getInstance().token.addOnSuccessListener { appPrefs.savePushToken(it) }
    }
}
