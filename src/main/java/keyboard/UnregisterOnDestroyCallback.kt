/*
 * An application-wide lifecycle callback tied to one activity. When that activity is destroyed, it
 * removes the keyboard layout listener through the unregistrar and then unregisters itself, so
 * neither outlives the activity.
 */
package keyboard

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Unregisters the keyboard layout listener when its activity is destroyed. */
class UnregisterOnDestroyCallback(private val unregistrar: LayoutListenerUnregistrar, private val activity: Activity) :
    Application.ActivityLifecycleCallbacks {
    override fun onActivityDestroyed(activity: Activity) {
        // The callback hears every activity in the application, so other activities are skipped by
        // identity.
        if (activity !== this.activity) return
        unregistrar.unregister()
        activity.application.unregisterActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}
