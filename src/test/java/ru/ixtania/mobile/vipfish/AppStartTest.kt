/*
 * A Robolectric test that launches the package's launcher activity the way the system would, finds
 * the fragment shown in the primary navigation host, and checks that it is WebViewFragment with
 * the base URL loaded. Along the way it prints the activity, the fragment, the URL and the tree of
 * visible views, which helps when the start screen changes.
 */
package ru.ixtania.mobile.vipfish

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.ixtania.mobile.vipfish.ui.fragments.WebViewFragment

/** Starts the app as Android does and prints what the screen shows (README's run command). */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherShowsTheSiteInTheWebView() {
        val app = RuntimeEnvironment.getApplication()
        // The launch intent names the launcher activity's class, so the test follows whatever
        // activity the manifest declares.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get() as FragmentActivity
        // The last child of the primary navigation fragment is the one currently shown.
        val fragment = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments.last()
        val webView = fragment.requireView().findViewById<WebView>(R.id.webView)
        val url = shadowOf(webView).lastLoadedUrl
        println("activity: ${activity.javaClass.name}\nfragment shown: ${fragment.javaClass.name}\nweb view loaded: $url")
        println("visible views:")
        printVisible(activity.window.decorView, "  ")
        assertTrue(fragment is WebViewFragment)
        // The first page loaded must be exactly the base_url resource.
        assertEquals(app.getString(R.string.base_url), url)
    }

    private fun printVisible(view: View, indent: String) {
        if (!view.isShown) return
        // Views with no positive id, or whose id has no resource name, print without a #name.
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}")
        // Invisible branches stop at the isShown check, so only what is on screen is printed,
        // indented by depth.
        if (view is ViewGroup) for (i in 0 until view.childCount) printVisible(view.getChildAt(i), "$indent  ")
    }
}
