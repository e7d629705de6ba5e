/*
 * Wraps a fixed fragment as a no-argument producer so it can be passed where an owner producer is
 * expected.
 */
package ru.ixtania.mobile.vipfish.ui.fragments

import androidx.fragment.app.Fragment

class FragmentProvider(
  private val fragment: Fragment,
) : () -> Fragment {
  override fun invoke(): Fragment = fragment
}
