/*
 * Checks that the push service turns an incoming message into exactly one notification whose tap
 * opens WebviewActivity on the given URL, and that a new token is saved. receive builds a
 * RemoteMessage straight from key/value pairs and passes it to onMessageReceived. posted reads
 * back the single notification and fails if none or several were posted.
 */
package ru.ixtania.mobile.vipfish

import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import androidx.core.os.bundleOf
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ixtania.mobile.vipfish.push.VipFishMessagingService
import ru.ixtania.mobile.vipfish.ui.activities.WebviewActivity

@RunWith(RobolectricTestRunner::class)
class VipFishMessagingServiceTest {
    /**
     * create() alone runs onCreate, which is enough to call the service's callbacks directly.
     */
    private val service = Robolectric.buildService(VipFishMessagingService::class.java).create().get()

    private fun receive(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage(bundleOf(*data)))

    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()

    @Test
    fun dataMessageNotifiesAndItsTapOpensTheUrl() {
        val url = app.getString(R.string.base_url) + "news/5"
        receive("title" to "Catch", "description" to "Big fish", "url" to url)
        val notification = posted()
        assertEquals("Catch", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Big fish", notification.extras.getString(NotificationCompat.EXTRA_TEXT))
        // savedIntent is the intent wrapped in the PendingIntent; resolving it shows it targets
        // WebviewActivity, and starting the activity with it shows the URL reaches the WebView.
        val intent = shadowOf(notification.contentIntent).savedIntent
        val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        assertEquals(WebviewActivity::class.java.name, target)
        assertEquals(url, shadowOf(startWebView(intent).second.webView).lastLoadedUrl)
    }

    @Test
    fun notificationExtrasAreTheFallback() {
        // This message has no title, description or url data keys, so the title and text come from
        // the gcm.notification keys instead.
        receive("gcm.notification.title" to "Sale", "gcm.notification.body" to "Today only")
        assertEquals("Sale", posted().extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Today only", posted().extras.getString(NotificationCompat.EXTRA_TEXT))
    }

    @Test
    fun newTokenIsSaved() {
        service.onNewToken("fcm-token")
        assertEquals("fcm-token", savedPrefs().getString("push_token", null))
    }
}
