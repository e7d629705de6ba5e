/*
 * Detects the soft keyboard from layout passes of an activity's content root and reports each open
 * or closed change. LayoutListenerUnregistrar later removes the listener from that same root.
 */
package keyboard

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

/** The content root of an activity set by setContentView. */
internal fun Activity.contentRoot(): View = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

/**
 * Works out from the content root whether the soft keyboard is open: the root shrinks by more than
 * a sixth of its fullest height while it is. Tells the listener on each change.
 */
class KeyboardLayoutListener(private val activity: Activity, private val listener: KeyboardVisibilityListener) :
    ViewTreeObserver.OnGlobalLayoutListener {
    private var fullHeight = 0
    private var isOpen = false

    override fun onGlobalLayout() {
        val height = activity.contentRoot().height
        // The fullest height only grows; while it is still 0, nothing counts as open.
        fullHeight = maxOf(fullHeight, height)
        // Example: a fullest height of 1800 gives a threshold of 300, so 1400 counts as open and
        // 1600 does not.
        val open = fullHeight - height > fullHeight / 6
        if (open != isOpen) {
            isOpen = open
            listener.onVisibilityChanged(open)
        }
    }
}
