/*
 * Checks the side effects of starting WebviewActivity: the default notification channel, the
 * first-start date that is set only once, and the notification permission request. Preferences are
 * fresh in each test, so the first start in onlyTheFirstStartSetsTheNotificationDate really is the
 * first.
 */
package ru.ixtania.mobile.vipfish

import android.Manifest
import android.app.NotificationManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import prefs.AppPrefs

@RunWith(RobolectricTestRunner::class)
class WebviewActivityTest {
    @Test
    fun startCreatesTheNotificationChannel() {
        val channel = app.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(app.getString(R.string.default_notification_channel_id))
        assertEquals(app.getString(R.string.default_notification_channel_name), channel.name)
    }

    @Test
    fun onlyTheFirstStartSetsTheNotificationDate() {
        val prefs = AppPrefs(app)
        assertTrue(prefs.isFirstStart)
        startWebView()
        assertFalse(prefs.isFirstStart)
        // The date is stored in epoch seconds, so it must fall within the last minute before now.
        assertTrue(prefs.notificationFirstDate in System.currentTimeMillis() / 1000 - 60..System.currentTimeMillis() / 1000)
        // Setting a marker value shows that the second start leaves the date untouched.
        prefs.notificationFirstDate = 1
        startWebView()
        assertEquals(1, prefs.notificationFirstDate)
    }

    @Test
    fun notificationPermissionIsRequested() {
        val activity = startWebView().first.get()
        assertArrayEquals(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
    }
}
