/*
 * Shows the fragment_main layout through BaseFragment, adding no behavior of its own.
 */
package ru.ixtania.mobile.vipfish.ui.fragments

import ru.ixtania.mobile.vipfish.R
import base.BaseFragment

class MainFragment : BaseFragment(R.layout.fragment_main)
