package push

import com.google.firebase.messaging.FirebaseMessaging
import prefs.AppPrefs

class FcmTokenManager(private val appPrefs: AppPrefs) {
    /** Asks FCM for the current token and saves it when the request succeeds. */
    fun refreshToken() {
        FirebaseMessaging.getInstance().token.addOnSuccessListener { appPrefs.savePushToken(it) }
    }
}
