/*
 * Removes a layout listener from the activity's current content root, which must be the view it
 * was added to.
 */
package keyboard

import android.app.Activity
import android.view.ViewTreeObserver

class LayoutListenerUnregistrar(
    private val activity: Activity,
    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener,
) {
    fun unregister() {
        activity.contentRoot().viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    }
}
