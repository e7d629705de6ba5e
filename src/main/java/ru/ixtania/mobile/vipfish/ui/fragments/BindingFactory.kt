/*
 * Implements the binding producer function that builds a FragmentWebviewBinding from the
 * fragment's current view.
 */
package ru.ixtania.mobile.vipfish.ui.fragments

import androidx.fragment.app.Fragment
import ru.ixtania.mobile.vipfish.databinding.FragmentWebviewBinding

class BindingFactory : (Fragment) -> FragmentWebviewBinding {
  override fun invoke(fragment: Fragment): FragmentWebviewBinding = FragmentWebviewBinding.bind(fragment.requireView())
}
