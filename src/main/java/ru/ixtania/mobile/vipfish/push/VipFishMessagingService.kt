/*
 * Firebase messaging service that turns each incoming message into a tapped-to-open notification.
 * It also stores refreshed push tokens through injected AppPrefs. Title, text and url come from
 * the data payload first, then from the notification extras. The notification opens a VIEW intent
 * restricted to this package, on the default channel the application creates.
 */
package ru.ixtania.mobile.vipfish.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import androidx.core.net.toUri
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import di.AppComponent
import javax.inject.Inject
import kotlin.random.Random
import prefs.AppPrefs
import ru.ixtania.mobile.vipfish.R
import timber.log.Timber

class VipFishMessagingService : FirebaseMessagingService() {

    @Inject
    lateinit var appPrefs: AppPrefs

    private val notificationManager by lazy {
        getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    }

    override fun onMessageReceived(message: RemoteMessage) {
        Timber.d("New message received: ${message.data}")
        // With neither source present, title stays null and the notification shows no title.
        val title = message.data["title"]
            ?: message.toIntent().extras?.getString("gcm.notification.title")
        val text = message.data["description"]
            ?: message.toIntent().extras?.getString("gcm.notification.body")
        val urlPathString = message.data["url"]
            ?: message.toIntent().extras?.getString("url")
        // A missing url gives null, so the intent carries no data URI and a null "url" extra.
        val url = urlPathString?.toUri()
        val intent = Intent(Intent.ACTION_VIEW, url).apply {
            // Restricting the package keeps the VIEW intent inside this app instead of offering
            // other handlers.
            `package` = packageName
            putExtra("url", urlPathString)
        }
        // The random id serves as both request code and notification id. Each message then gets
        // its own PendingIntent and notification, and only an id collision would replace an
        // earlier one.
        val notificationId = Random.nextInt()
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )
        val channelId = getString(R.string.default_notification_channel_id)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_notification))
            .setSmallIcon(R.drawable.ic_notification)
            .setAutoCancel(true)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)

        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    override fun onNewToken(token: String) {
        Timber.d("New token received")
        appPrefs.savePushToken(token)
    }

    override fun onCreate() {
        super.onCreate()
        // Injection runs before any callback, so appPrefs is set by the time onNewToken uses it.
        AppComponent.DiComponent.get().inject(this)
    }
}
