/*
 * Each send launches its own coroutine, so a handler that suspends can overlap the next event's
 * handler.
 */
package viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Takes events from any thread without suspending; each is handled in its own coroutine. */
class EventSink<T>(private val scope: CoroutineScope, private val handler: suspend (T) -> Unit) {
    fun send(event: T) {
        scope.launch { handler(event) }
    }
}
