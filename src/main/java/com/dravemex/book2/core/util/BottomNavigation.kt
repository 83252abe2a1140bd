/*
 * Gives each bottom-navigation tab its own NavHostFragment under the tag
 * "bottomNavigation#<index>", so hosts restored after recreation are found and reused, and keeps
 * only the selected host attached. A SparseArray maps graph ids to tags. The item listener swaps
 * the attached host and records leaving the first tab as one back stack entry named by the first
 * tab's tag. A back stack listener selects the first tab again once that entry is popped. Call
 * setup once per view and fragment manager, and call unbind before dropping either.
 */
package com.dravemex.book2.core.util

import android.util.SparseArray
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.WeakHashMap

// Back stack listeners added by setup, kept so unbind can remove them again.
private val backStackListeners =
    WeakHashMap<BottomNavigationView, FragmentManager.OnBackStackChangedListener>()

/**
 * Gives every tab graph its own NavHostFragment in containerId, so each tab keeps its own back
 * stack. A graph's id must equal its menu item id. Only the selected tab is attached. Leaving the
 * first tab is one back stack entry, so back from another tab's start returns to the first tab.
 * The returned LiveData holds the selected tab's NavController.
 */
fun BottomNavigationView.setup(
    navGraphIds: List<Int>,
    fragmentManager: FragmentManager,
    containerId: Int
): LiveData<NavController> {
    // Set directly, not posted, so it holds the starting tab's controller when setup returns; if
    // no graph matches selectedItemId it stays empty until a tab is picked.
    val selectedNavController = MutableLiveData<NavController>()
    val tagsByGraphId = SparseArray<String>()
    // Stays 0 when navGraphIds is empty, and firstTag below is then null.
    var firstGraphId = 0

    navGraphIds.forEachIndexed { index, navGraphId ->
        val tag = "bottomNavigation#$index"
        // Tags come from the list index, so navGraphIds must keep the same order across
        // recreations or a restored host would land under another tab.
        val navHost = fragmentManager.findFragmentByTag(tag) as NavHostFragment?
            ?: NavHostFragment.create(navGraphId).also {
                // commitNow adds the host at once, so its controller and graph exist when the next
                // line reads them.
                fragmentManager.beginTransaction().add(containerId, it, tag).commitNow()
            }
        val graphId = navHost.navController.graph.id
        if (index == 0) firstGraphId = graphId
        tagsByGraphId.put(graphId, tag)
        val transaction = fragmentManager.beginTransaction()
        // Example: with three graphs and selectedItemId equal to the second graph's id, index 1 is
        // attached as primary and indexes 0 and 2 are detached.
        if (graphId == selectedItemId) {
            selectedNavController.value = navHost.navController
            transaction.attach(navHost).setPrimaryNavigationFragment(navHost)
        } else {
            transaction.detach(navHost)
        }
        transaction.commitNow()
    }

    val firstTag = tagsByGraphId[firstGraphId]
    var selectedTag = tagsByGraphId[selectedItemId]

    setOnItemSelectedListener { item ->
        val newTag = tagsByGraphId[item.itemId]
        // Returning false keeps the old tab highlighted: after state is saved a commit would
        // throw, and an item with no graph has no host.
        if (fragmentManager.isStateSaved || newTag == null) return@setOnItemSelectedListener false
        if (newTag != selectedTag) {
            // Drops the entry that left the first tab, which shows the first tab again.
            fragmentManager.popBackStack(firstTag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            val selected = fragmentManager.findFragmentByTag(newTag) as NavHostFragment
            // Trace with tabs A (first), B and C: from A, picking B adds entry A that detaches A
            // and attaches B; picking C pops that entry, so A shows, then adds a new entry from A
            // to C; picking A only pops.
            if (newTag != firstTag) {
                val transaction = fragmentManager.beginTransaction()
                    .attach(selected)
                    .setPrimaryNavigationFragment(selected)
                // After the pop only the first tab is attached; popping this entry attaches it again.
                transaction.detach(fragmentManager.findFragmentByTag(firstTag)!!)
                transaction.addToBackStack(firstTag)
                    .setReorderingAllowed(true)
                    .commit()
            }
            // Updated at once although commit runs later, so a quick second selection compares
            // against the new tab.
            selectedTag = newTag
            selectedNavController.value = selected.navController
        }
        true
    }

    // A reselected tab goes back to its start destination.
    setOnItemReselectedListener { item ->
        val navHost = fragmentManager.findFragmentByTag(tagsByGraphId[item.itemId]) as NavHostFragment?
        navHost?.navController?.let { it.popBackStack(it.graph.startDestination, false) }
    }

    // Back out of another tab leaves the back stack empty: the first tab shows again, so it is
    // selected.
    val listener = FragmentManager.OnBackStackChangedListener {
        // The selectedTag check ends the loop: setting selectedItemId runs the item listener with
        // the first tab, which sets selectedTag to firstTag.
        if (fragmentManager.backStackEntryCount == 0 && selectedTag != firstTag) {
            selectedItemId = firstGraphId
        }
    }
    // Running setup again on the same view first removes the earlier listener, so one listener per
    // view reacts to back stack changes.
    backStackListeners.remove(this)?.let { fragmentManager.removeOnBackStackChangedListener(it) }
    backStackListeners[this] = listener
    fragmentManager.addOnBackStackChangedListener(listener)

    return selectedNavController
}

/**
 * Detaches what setup attached to this view and fragment manager.
 */
fun BottomNavigationView.unbind(fragmentManager: FragmentManager) {
    setOnItemSelectedListener(null)
    setOnItemReselectedListener(null)
    backStackListeners.remove(this)?.let { fragmentManager.removeOnBackStackChangedListener(it) }
}
