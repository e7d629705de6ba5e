/*
 * Drives the payment screen. Init stores the payment id, Load asks the site for that payment's
 * status on the IO dispatcher, and ExternalAppLaunch switches between the loading and external-app
 * states. Results leave in two ways: state holds the latest screen state, and newLinks delivers
 * each page URL the site names exactly once. Actions arrive through an EventSink on viewModelScope
 * with the environment's error handler.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import network.SiteApi

class PaymentViewModel(private val siteApi: SiteApi, errorHandler: CoroutineExceptionHandler) : ViewModel() {

    sealed interface Action {
        data class Init(val paymentId: String?) : Action
        data object Load : Action
        data class ExternalAppLaunch(val isLaunched: Boolean) : Action
    }

    sealed interface State {
        data object Loading : State
        data object ExternalApp : State
        data class Error(val message: String) : State
        data class Success(val status: String) : State
    }

    private val mutableState = MutableStateFlow<State>(State.Loading)
    val state = mutableState.asStateFlow()
    /**
     * Unlimited, so send never suspends and URLs wait until a collector takes them.
     */
    private val links = Channel<String>(Channel.UNLIMITED)
    val newLinks = links.receiveAsFlow()
    val actions = EventSink(viewModelScope + errorHandler, ::handle)
    private var paymentId: String? = null

    private suspend fun handle(action: Action) {
        when (action) {
            is Action.Init -> paymentId = action.paymentId
            Action.Load -> {
                // A Load before Init, or after an Init with a null id, does nothing.
                val id = paymentId ?: return
                val payment = try {
                    withContext(Dispatchers.IO) { siteApi.payment(id) }
                } catch (e: IOException) {
                    // Falls back to toString when the exception has no message.
                    mutableState.value = State.Error(e.message ?: e.toString())
                    return
                }
                payment.url?.let { links.send(it) }
                // A status that is not final leaves the state unchanged.
                if (payment.isFinal) mutableState.value = State.Success(payment.status)
            }

            is Action.ExternalAppLaunch ->
                mutableState.value = if (action.isLaunched) State.ExternalApp else State.Loading
        }
    }
}
