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
            // Falls back to the tab the bar shows when no controller exists yet: the discovery tab
            // (the menu's first) on the first setup, the saved one after a recreation.
            selectedItemId = navController?.value?.graph?.id
                    ?: selectedItemId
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
        // Tabs are only set up here when there is no saved state; else in onViewStateRestored.
        if (savedInstanceState == null) {
            setupTabs()
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // The bar has its saved tab back only now, so a recreated screen binds its tabs here.
        if (savedInstanceState != null) {
            setupTabs()
        }
    }

    override fun loadData() {

    }

    override fun getLayoutRes(): Int = R.layout.fragment_main
}
