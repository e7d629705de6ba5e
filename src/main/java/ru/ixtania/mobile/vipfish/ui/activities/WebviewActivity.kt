/*
 * Acts as the launch activity: it installs the splash screen, injects its dependencies, logs an
 * app-start event on a fresh launch, and runs one-time first-start work. It then requests the
 * notification permission on every onCreate.
 */
package ru.ixtania.mobile.vipfish.ui.activities

import analytics.Analytics
import analytics.AnalyticsEvent
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import by.kirich1409.viewbindingdelegate.viewBinding
import di.AppComponent.DiComponent
import javax.inject.Inject
import prefs.AppPrefs
import push.FcmTokenManager
import ru.ixtania.mobile.vipfish.R
import ru.ixtania.mobile.vipfish.databinding.ActivityWebviewBinding

class WebviewActivity : AppCompatActivity(R.layout.activity_webview) {
    @Inject
    lateinit var appPrefs: AppPrefs

    @Inject
    lateinit var analytics: Analytics

    @Inject
    lateinit var fcmTokenManager: FcmTokenManager

    private val binding: ActivityWebviewBinding by viewBinding(ActivityWebviewBinding::bind)
    private var permissionLauncher: ActivityResultLauncher<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate so the splash theme can be swapped correctly.
        installSplashScreen()
        // Below API 31 (Android 12), the default theme is set explicitly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) setTheme(R.style.Theme_Vipfish_Default)

        super.onCreate(savedInstanceState)
        DiComponent.get().inject(this)

        // Skipped on recreation, so a rotation does not log another start.
        if (savedInstanceState == null) analytics.track(AnalyticsEvent("app_start", emptyMap()))

        if (appPrefs.isFirstStart) {
            fcmTokenManager.refreshToken()
            // Stored as whole seconds since the epoch, e.g. 1700000000123 ms becomes 1700000000.
            appPrefs.notificationFirstDate = System.currentTimeMillis() / 1000
            appPrefs.completeFirstStart()
        }

        // The permission result is not used
        val launcher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
        permissionLauncher = launcher
        // The launcher is registered in onCreate, before the activity is started, as the result
        // API requires.
        launcher.launch("android.permission.POST_NOTIFICATIONS")
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later getIntent calls return the newest one.
        setIntent(intent)
    }
}
