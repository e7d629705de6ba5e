/*
 * Collection runs inside lifecycleScope, is cancelled whenever the owner drops below STARTED,
 * restarts on return, and ends for good on destroy.
 */
package extensions

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** Collects while the owner is started. */
fun <T> Flow<T>.observeFlow(owner: LifecycleOwner, observer: (T) -> Unit) {
    owner.lifecycleScope.launch {
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) { collect { observer(it) } }
    }
}
