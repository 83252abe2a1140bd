package com.dravemex.book2.screen.main.main

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.navigation.NavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.booklist.BaseFragment
import com.dravemex.book2.core.util.setup
import com.dravemex.book2.core.util.unbind

class MainFragment : BaseFragment(true) {

    private var navController: LiveData<NavController>? = null

    private fun setupTabs() {
        val navigationView = view?.findViewById<BottomNavigationView>(R.id.main_tab_navigation)
        val listNestGraphId = listOf(R.navigation.tab_home,
                R.navigation.tab_search,
                R.navigation.tab_library,
                R.navigation.tab_personal)

        navigationView?.run {
            // Falls back to the discovery tab when no controller exists yet, as on the first
            // setup.
            selectedItemId = navController?.value?.graph?.id
                    ?: R.id.main_navigation_discovery
        }

        navController = navigationView?.setup(listNestGraphId, childFragmentManager,
                R.id.main_tab_content_container)
    }

    override fun onDestroyView() {
        // Unbinds the tab navigation from the child fragment manager before super clears the view.
        view?.findViewById<BottomNavigationView>(R.id.main_tab_navigation)?.run {
            unbind(childFragmentManager)
        }
        super.onDestroyView()
    }

    override fun initListeners() {

    }

    override fun initState(savedInstanceState: Bundle?) {
        // Tabs are only set up here when there is no saved state.
        if (savedInstanceState == null) {
            setupTabs()
        }
    }

    override fun loadData() {

    }

    override fun getLayoutRes(): Int = R.layout.fragment_main
}
