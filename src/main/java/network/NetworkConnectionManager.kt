/*
 * Keeps the last connectivity check in a replaying shared flow: check reads the active network
 * once and emits, and each new collector of networkState first receives that last value.
 */
package network

import android.content.Context
import android.net.ConnectivityManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

class NetworkConnectionManager(context: Context) {
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    private val state = MutableSharedFlow<Boolean>(replay = 1)

    /** Connected or not, as last found by [check]. */
    fun networkState(): Flow<Boolean> = state

    @Suppress("DEPRECATION")
    fun check() {
        state.tryEmit(connectivityManager.activeNetworkInfo?.isConnected == true)
    }
}
