package environment

import android.content.Context
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope

/** What the object graph is built from; the view models' work runs with [errorHandler]. */
class AppEnvironment(
    val context: Context,
    val scope: CoroutineScope,
    val errorHandler: CoroutineExceptionHandler
)
