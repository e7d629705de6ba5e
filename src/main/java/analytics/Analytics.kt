/*
 * Sends each named event with its parameter map straight to AppMetrica through its static
 * reporting call.
 */
package analytics

import com.yandex.metrica.YandexMetrica

data class AnalyticsEvent(val name: String, val params: Map<String, Any>)

/** Reports events to AppMetrica, which VipFishApp activates. */
class Analytics {
    fun track(event: AnalyticsEvent) = YandexMetrica.reportEvent(event.name, event.params)
}
