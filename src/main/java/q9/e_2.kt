package q9

import android.app.Activity
import android.view.ViewTreeObserver

class e_2(private val activity: Activity, private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener) {
    fun unregister() {
        activity.contentRoot().viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    }
}
