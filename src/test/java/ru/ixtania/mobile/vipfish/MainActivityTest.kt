/*
 * Robolectric tests for MainActivity. One checks that reselecting the bottom tab pops back to the
 * web view screen. The other checks that the keyboard listener hides and shows the bottom bar and
 * stops after destroy.
 */
package ru.ixtania.mobile.vipfish

import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.navigation.fragment.NavHostFragment
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.ixtania.mobile.vipfish.ui.activities.MainActivity

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val bar = activity.findViewById<View>(R.id.bottomBar)
    /**
     * The first tab's nav host is looked up by the tag bottomNavigation#0.
     */
    private val navController =
        (activity.supportFragmentManager.findFragmentByTag("bottomNavigation#0") as NavHostFragment).navController

    /** Lays the content root out at [height] and lets the layout listeners see it. */
    private fun layOut(height: Int) {
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        // Only the height changes; the width keeps its laid-out value.
        root.layout(0, 0, root.width, height)
        root.viewTreeObserver.dispatchOnGlobalLayout()
    }

    @Test
    fun tabShowsTheGraphStartAndReselectPopsBackToIt() {
        assertEquals(R.id.webViewFragment, navController.currentDestination?.id)
        // Leaves the start destination, so the reselect below has something to pop.
        navController.navigate(R.id.mainFragment)
        activity.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomBar).selectedItemId = R.id.main
        assertEquals(R.id.webViewFragment, navController.currentDestination?.id)
    }

    @Test
    fun openKeyboardHidesTheBarUntilDestroyRemovesTheListener() {
        val fullHeight = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).height
        // Half the height is more than a sixth shorter, so the bar must be gone.
        layOut(fullHeight / 2)
        assertFalse(bar.isVisible)
        // Back to full height, so the keyboard counts as closed and the bar returns.
        layOut(fullHeight)
        assertTrue(bar.isVisible)
        controller.pause().stop().destroy()
        // After destroy the listener has been removed, so the same shrink leaves the bar visible.
        layOut(fullHeight / 2)
        assertTrue(bar.isVisible)
    }
}
