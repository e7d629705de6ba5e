/*
 * Hosts bottom-bar navigation in which each navigation graph gets its own NavHostFragment, and
 * keeps a keyboard-visibility listener on the content root. setupBottomNavigation attaches the
 * host that matches the bar's selected item, detaches the others, and wires the select, reselect,
 * deep-link and back-stack handlers. The bar's item ids must equal the graph ids, because navItems
 * maps a graph id to a fragment tag and every handler looks hosts up through it. The controller of
 * the visible host is published through currentNavController, which onSupportNavigateUp reads.
 */
package ru.ixtania.mobile.vipfish.ui.activities

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.commit
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import by.kirich1409.viewbindingdelegate.viewBinding
import keyboard.KeyboardLayoutListener
import keyboard.KeyboardVisibilityListener
import keyboard.LayoutListenerUnregistrar
import keyboard.UnregisterOnDestroyCallback
import navhost.NavHostFragments
import ru.ixtania.mobile.vipfish.R
import ru.ixtania.mobile.vipfish.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity(R.layout.activity_main) {
    /**
     * Null until setupBottomNavigation has run, so up navigation before then returns false.
     */
    private var currentNavController: MutableLiveData<NavController>? = null
    private val binding: ActivityMainBinding by viewBinding(ActivityMainBinding::bind, R.id.container)
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)

        // Track soft keyboard visibility on the content root
        val keyboardListener = KeyboardVisibilityListener(this)
        // Throws IllegalArgumentException when the window's adjust bits contain
        // SOFT_INPUT_ADJUST_NOTHING, because the keyboard listener depends on the window being
        // resized.
        require(
            window.attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST and
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        ) {
            "Parameter:activity window SoftInputMethod is SOFT_INPUT_ADJUST_NOTHING. In this case window will not be resized"
        }
        // The first child of android.R.id.content is the inflated layout, whose global layouts
        // reflect the resizing.
        val contentRoot = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        val layoutListener = KeyboardLayoutListener(this, keyboardListener)
        contentRoot.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        val unregistrar = LayoutListenerUnregistrar(this, layoutListener)
        // The callback is registered on the application, so the unregistrar runs on this
        // activity's destroy.
        application.registerActivityLifecycleCallbacks(UnregisterOnDestroyCallback(unregistrar, this))

        // On recreation the setup runs from onRestoreInstanceState instead, after the bar has
        // restored its selected item.
        if (savedInstanceState == null) {
            setupBottomNavigation()
        }
    }

    override fun onDestroy() {
        // A null token removes every pending callback and message, so none runs on a destroyed
        // activity.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        setupBottomNavigation()
    }

    override fun onSupportNavigateUp(): Boolean {
        return currentNavController?.value?.navigateUp() ?: false
    }

    private fun setupBottomNavigation() {
        val navGraphIds = listOf(R.navigation.main)
        val bottomNavigationView = binding.bottomBar
        val fragmentManager = supportFragmentManager
        val deepLinkIntent = intent
        val navItems = SparseArray<String>()
        val navControllers = MutableLiveData<NavController>()
        var defaultId = 0
        // Each host is tagged "bottomNavigation#<index>"; the first graph's id becomes the default
        // item.
        navGraphIds.forEachIndexed { index, graphId ->
            val navTag = "bottomNavigation#$index"
            val appHostFragment = NavHostFragments.obtainNavHostFragment(fragmentManager, navTag, graphId)
            val navItemId = appHostFragment.navController.graph.id
            if (index == 0) {
                defaultId = navItemId
            }
            navItems.put(navItemId, navTag)
            // Only the host for the selected item stays attached, and it becomes the primary
            // navigation fragment only if it is the default one.
            if (bottomNavigationView.selectedItemId == navItemId) {
                navControllers.value = appHostFragment.navController
                val isPrimaryNavHost = index == 0
                fragmentManager.commit {
                    attach(appHostFragment)
                    if (isPrimaryNavHost) setPrimaryNavigationFragment(appHostFragment)
                }
            } else {
                fragmentManager.commit {
                    detach(appHostFragment)
                }
            }
        }

        // Null when the selected item id matches no graph id.
        var selectedItemTag = navItems.get(bottomNavigationView.selectedItemId)
        val defaultNavItemTag = navItems.get(defaultId)
        var isOnDefault = selectedItemTag == defaultNavItemTag

        bottomNavigationView.setOnNavigationItemSelectedListener { item ->
            if (fragmentManager.isStateSaved) {
                false
            } else {
                val newNavItemTag = navItems.get(item.itemId)
                if (selectedItemTag != newNavItemTag) {
                    // Pops every tab transaction, so at most one entry named after the default tag
                    // stays on the stack. Selecting the default tab therefore only needs this pop.
                    fragmentManager.popBackStack(defaultNavItemTag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    val newSelectedNavHost = fragmentManager.findFragmentByTag(newNavItemTag) as NavHostFragment
                    if (defaultNavItemTag != newNavItemTag) {
                        fragmentManager.commit {
                            attach(newSelectedNavHost)
                            setPrimaryNavigationFragment(newSelectedNavHost)
                            for (i in 0 until navItems.size()) {
                                val navTag = navItems.valueAt(i)
                                if (navTag != newNavItemTag) {
                                    fragmentManager.findFragmentByTag(navTag)?.let { detach(it) }
                                }
                            }
                            // Back then reverses this transaction and returns to the default tab.
                            addToBackStack(defaultNavItemTag)
                            setReorderingAllowed(true)
                        }
                    }
                    selectedItemTag = newNavItemTag
                    isOnDefault = selectedItemTag == defaultNavItemTag
                    navControllers.value = newSelectedNavHost.navController
                    true
                } else {
                    false
                }
            }
        }
        bottomNavigationView.setOnNavigationItemReselectedListener { item ->
            val selectedNavHost = fragmentManager.findFragmentByTag(navItems.get(item.itemId)) as NavHostFragment
            val navController = selectedNavHost.navController
            // Reselecting a tab pops its stack back to the graph's start destination, keeping that
            // destination.
            navController.popBackStack(navController.graph.startDestinationId, false)
        }

        navGraphIds.forEachIndexed { index, graphId ->
            val appHostFragment = NavHostFragments.obtainNavHostFragment(fragmentManager, "bottomNavigation#$index", graphId)
            // A host that handles the intent's deep link gets selected, which runs the selection
            // listener above.
            if (appHostFragment.navController.handleDeepLink(deepLinkIntent) &&
                bottomNavigationView.selectedItemId != appHostFragment.navController.graph.id
            ) {
                bottomNavigationView.selectedItemId = appHostFragment.navController.graph.id
            }
        }

        fragmentManager.addOnBackStackChangedListener {
            val isDefaultOnBackStack = (0 until fragmentManager.backStackEntryCount).any {
                fragmentManager.getBackStackEntryAt(it).name == defaultNavItemTag
            }
            // Once back has popped the tab transaction, the bar is switched back to the default
            // item so it matches the visible host.
            if (!isOnDefault && !isDefaultOnBackStack) {
                bottomNavigationView.selectedItemId = defaultId
            }
            navControllers.value?.let { controller ->
                if (controller.currentDestination == null) {
                    controller.navigate(controller.graph.id)
                }
            }
        }

        currentNavController = navControllers
    }
}
