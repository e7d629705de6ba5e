/*
 * Maps keyboard changes to the bar through isGone, so the bar also frees its space; the activity
 * must contain an R.id.bottomBar view.
 */
package keyboard

import android.app.Activity
import android.view.View
import androidx.core.view.isGone
import ru.ixtania.mobile.vipfish.R

/** Hides the bottom bar while the soft keyboard is open. */
class KeyboardVisibilityListener(private val activity: Activity) {
    fun onVisibilityChanged(isOpen: Boolean) {
        activity.findViewById<View>(R.id.bottomBar).isGone = isOpen
    }
}
