package q9

import android.app.Activity
import android.view.ViewTreeObserver

/** Removes the layout listener from the activity's content root. */
class e_2(private val activity: Activity, private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener) {
    fun unregister() {
        activity.contentRoot().viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    }
}
