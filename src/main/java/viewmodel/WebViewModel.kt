/*
 * Backs the web view screen. UiEvents arrive through an EventSink. Load records the page URL and
 * fetches the domain lists into UiState, and Reload replays that URL as a LoadUrl event. The
 * cookie events move the site cookie between the web view and AppPrefs and trade it for a token,
 * and LoginState updates UiState. One-off commands for the fragment leave through the events
 * channel, and lasting data leaves through uiState.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import network.SiteApi
import prefs.AppPrefs

class WebViewModel(
    private val siteApi: SiteApi,
    private val appPrefs: AppPrefs,
    errorHandler: CoroutineExceptionHandler
) : ViewModel() {

    sealed interface UiEvent {
        data class Load(val url: String) : UiEvent
        data object Reload : UiEvent
        data class CookieInit(val cookie: String?) : UiEvent
        data class CookieSave(val cookie: String?) : UiEvent
        data class CookieSync(val cookie: String?) : UiEvent
        data class LoginState(val isLoggedIn: Boolean) : UiEvent
    }

    data class UiState(
        val externalUrls: List<String> = emptyList(),
        val paymentUrls: List<String> = emptyList(),
        val isLoggedIn: Boolean = false
    )

    sealed interface Event {
        data class LoadUrl(val url: String) : Event
        data class SetCookie(val cookie: String) : Event
    }

    private val state = MutableStateFlow(UiState())
    val uiState = state.asStateFlow()
    private val eventChannel = Channel<Event>(Channel.UNLIMITED)
    val events = eventChannel.receiveAsFlow()
    val uiEvents = EventSink(viewModelScope + errorHandler, ::handle)
    /**
     * Set only by Load; a Reload before any Load sends nothing.
     */
    private var pageUrl: String? = null

    private suspend fun handle(event: UiEvent) {
        when (event) {
            is UiEvent.Load -> {
                pageUrl = event.url
                // An IOException here is not caught, so it reaches the environment's error handler
                // and the domain lists keep their previous values.
                val domains = withContext(Dispatchers.IO) { siteApi.domains() }
                state.update { it.copy(externalUrls = domains.allowDomains, paymentUrls = domains.paymentsDomains) }
            }

            UiEvent.Reload -> pageUrl?.let { eventChannel.send(Event.LoadUrl(it)) }

            is UiEvent.CookieInit -> if (event.cookie.isNullOrEmpty()) {
                appPrefs.cookie?.let { eventChannel.send(Event.SetCookie(it)) }
            }

            is UiEvent.CookieSave -> appPrefs.cookie = event.cookie

            is UiEvent.CookieSync -> {
                // With no cookie, no token request is made.
                val cookie = event.cookie ?: return
                val token = withContext(Dispatchers.IO) { siteApi.token(cookie) }
                // Token and user id are saved separately and only when present, so a partial reply
                // keeps the other stored value.
                token.token?.let(appPrefs::saveToken)
                token.userId?.let { appPrefs.saveUserId(it.toString()) }
            }

            is UiEvent.LoginState -> state.update { it.copy(isLoggedIn = event.isLoggedIn) }
        }
    }
}
