/*
 * Application entry point that prepares app-wide services at startup. It initializes Firebase and
 * publishes an environment with a shared coroutine scope and error handler to EnvironmentProvider.
 * It then runs injection, creates the default notification channel and activates AppMetrica.
 * Injection has to come before activation, because reading the lateinit appMetricaKey earlier
 * would throw.
 */
package ru.ixtania.mobile.vipfish

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.play.core.missingsplits.MissingSplitsManagerFactory
import com.google.firebase.FirebaseApp
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import di.AppComponent
import environment.AppEnvironment
import javax.inject.Inject
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import provider.EnvironmentProvider
import timber.log.Timber

class VipFishApp : Application() {

    @Inject
    lateinit var appMetricaKey: String
    private val errorHandler = ErrorHandler()
    /**
     * Plus swaps the lifecycle scope's Job for this new parentless SupervisorJob, since both have
     * the same context key, but keeps its dispatcher. A failing child therefore doesn't cancel its
     * siblings.
     */
    val appScope = CoroutineScope(ProcessLifecycleOwner.get().lifecycleScope.coroutineContext + SupervisorJob())

    override fun onCreate() {
        // Stop before any initialization when the startup check reports that the app must not run
        if (MissingSplitsManagerFactory.create(this).disableAppIfMissingRequiredSplits()) return
        super.onCreate()
        FirebaseApp.initializeApp(this)
        EnvironmentProvider.environment = AppEnvironment(applicationContext, appScope, errorHandler)
        AppComponent.DiComponent.get().inject(this)
        // The same channel id is read by the messaging service. Creating a channel again with an
        // existing id changes no importance the user has set.
        val channelId = getString(R.string.default_notification_channel_id)
        val channelName = getString(R.string.default_notification_channel_name)
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
        YandexMetrica.activate(
            applicationContext,
            YandexMetricaConfig.newConfigBuilder(appMetricaKey).build()
        )
        YandexMetrica.enableActivityAutoTracking(this)
    }

    /**
     * Serves as the coroutine exception handler, keyed under CoroutineExceptionHandler. With no
     * trees planted, the exception is just dropped.
     */
    private class ErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, throwable: Throwable) {
            // Hand the exception to every registered log tree
            for (tree in Timber.forest()) {
                tree.e(throwable)
            }
        }
    }
}
