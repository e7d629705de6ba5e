/*
 * Builds every service once per environment and hands them out by field injection. Each inject
 * overload writes the fields its screen, service or app class needs, and the view model factory
 * builds view models from the same shared instances. SiteApi gets the base URL and the shared
 * parser, and both view models share the environment's error handler. Callers reach the graph
 * through DiComponent.get, which reads EnvironmentProvider.environment, so that field must be set
 * before the first get or the lateinit read throws.
 */
package di

import analytics.Analytics
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import environment.AppEnvironment
import network.JsonStringParser
import network.NetworkConnectionManager
import network.SiteApi
import prefs.AppPrefs
import provider.EnvironmentProvider
import push.FcmTokenManager
import ru.ixtania.mobile.vipfish.R
import ru.ixtania.mobile.vipfish.VipFishApp
import ru.ixtania.mobile.vipfish.push.VipFishMessagingService
import ru.ixtania.mobile.vipfish.ui.activities.WebviewActivity
import ru.ixtania.mobile.vipfish.ui.fragments.PaymentFragment
import ru.ixtania.mobile.vipfish.ui.fragments.WebViewFragment
import viewmodel.PaymentViewModel
import viewmodel.WebViewModel

/** The app's object graph, one instance of each service, written by hand. */
class AppComponent private constructor(private val environment: AppEnvironment) {
    private val context = environment.context
    /**
     * Read once and shared by the web view fragment and SiteApi; SiteApi appends paths such as
     * api/domains directly, so the value needs its trailing slash.
     */
    private val baseUrl = context.getString(R.string.base_url)
    private val appPrefs = AppPrefs(context)
    private val analytics = Analytics()
    private val jsonStringParser = JsonStringParser()
    private val siteApi = SiteApi(baseUrl, jsonStringParser)
    private val networkConnectionManager = NetworkConnectionManager(context)
    private val fcmTokenManager = FcmTokenManager(appPrefs)
    /**
     * Any ViewModel class not listed throws IllegalArgumentException, so a new view model needs
     * its own branch here.
     */
    private val vmFactory = object : ViewModelProvider.Factory {
        // The cast holds because each branch builds an instance of exactly the class asked for.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
            WebViewModel::class.java -> WebViewModel(siteApi, appPrefs, environment.errorHandler)
            PaymentViewModel::class.java -> PaymentViewModel(siteApi, environment.errorHandler)
            else -> throw IllegalArgumentException("Unknown view model $modelClass")
        } as T
    }

    fun inject(app: VipFishApp) {
        app.appMetricaKey = context.getString(R.string.app_metrica_key)
    }

    fun inject(service: VipFishMessagingService) {
        service.appPrefs = appPrefs
    }

    fun inject(activity: WebviewActivity) {
        activity.appPrefs = appPrefs
        activity.analytics = analytics
        activity.fcmTokenManager = fcmTokenManager
    }

    fun inject(fragment: WebViewFragment) {
        fragment.baseUrl = baseUrl
        fragment.appPrefs = appPrefs
        fragment.networkConnectionManager = networkConnectionManager
        fragment.analytics = analytics
        fragment.jsonStringParser = jsonStringParser
        fragment.vmFactory = vmFactory
    }

    fun inject(fragment: PaymentFragment) {
        fragment.vmFactory = vmFactory
        fragment.appPrefs = appPrefs
    }

    companion object DiComponent {
        private var component: AppComponent? = null

        /** The graph of the current environment; a new environment (a new process) gets a new graph. */
        @Synchronized
        fun get(): AppComponent = component?.takeIf { it.environment === EnvironmentProvider.environment }
            ?: AppComponent(EnvironmentProvider.environment).also { component = it }
    }
}
