/*
 * Reuses the nav host already added under tag, or creates one for graphId and adds it at once with
 * commitNow so it can be used on return.
 */
package navhost

import androidx.fragment.app.FragmentManager
import androidx.navigation.fragment.NavHostFragment
import ru.ixtania.mobile.vipfish.R

object NavHostFragments {
    fun obtainNavHostFragment(fragmentManager: FragmentManager, tag: String, graphId: Int): NavHostFragment =
        fragmentManager.findFragmentByTag(tag) as NavHostFragment?
            ?: NavHostFragment.create(graphId).also {
                fragmentManager.beginTransaction().add(R.id.nav_host_container, it, tag).commitNow()
            }
}
