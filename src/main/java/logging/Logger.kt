/*
 * Sends debug and error messages through Timber to its planted trees.
 */
package logging

import timber.log.Timber

object Logger {
    fun log(msg: String) = Timber.d(msg)

    fun logError(msg: String) = Timber.e(msg)
}
