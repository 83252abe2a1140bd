/*
 * Helpers that drive the app the way a user would, for the discover tests and reused by the
 * library tests. launch marks onboarding done and builds MainActivity through its full lifecycle,
 * and open also waits for the server's type-400 section. top and screen poll the root nav host's
 * primary fragment, running the main looper on each try so pending navigation lands. row forces a
 * fixed-size layout so a holder exists for a position, and pull runs the refresh listener
 * directly.
 */
package com.dravemex.book2.screen.main.discovery

import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dravemex.book2.AppHost
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.repository.model.HomeItem
import com.dravemex.book2.screen.main.discovery.adapter.DiscoveryAdapter
import com.dravemex.book2.screen.main.MainActivity
import com.openfreebooks.audiobooks.R
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/** The discover tests' way in: the app after onboarding, on its home tab, as a user sees it. */
object Home {
    fun open(): MainActivity {
        val main = launch()
        AppHost.await { sections(main)?.any { (it as? HomeItem)?.viewType == 400 } }
        return main
    }

    fun launch(): MainActivity {
        // Marked before the activity is built, so its setup already reads onboarding as done.
        SessionManager.markOnboardingDone()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Null until the discover list and its DiscoveryAdapter exist.
     */
    fun sections(main: MainActivity): List<Any>? =
        (main.findViewById<RecyclerView>(R.id.rvDiscovery)?.adapter as? DiscoveryAdapter)?.items

    /** The fragment on top of the app's root navigation (a pushed screen, or MainFragment). */
    fun top(main: MainActivity): Fragment? = AppHost.await {
        // Each poll first runs queued main-thread work, so fragment transactions committed by a
        // tap or a back press take effect. A root_nav_host holding anything but a NavHostFragment
        // fails the cast.
        ShadowLooper.idleMainLooper()
        (main.supportFragmentManager.findFragmentById(R.id.root_nav_host) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment
    }

    /**
     * Polls until the top fragment is an F; top itself already waits for a non-null fragment.
     */
    inline fun <reified F : Fragment> screen(main: MainActivity): F = AppHost.await { top(main) as? F }

    /** Scrolls [list] to [position] and returns the row's holder, as a user scrolling to it would see it. */
    fun row(list: RecyclerView, position: Int): RecyclerView.ViewHolder = AppHost.await {
        // scrollToPosition only records the target, so an exact 1080 by 1920 measure and layout
        // makes the list bind rows there. Until then the holder lookup gives null and await tries
        // again.
        list.scrollToPosition(position)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(position)
    }

    /** The user's pull-down gesture ends in the layout's refresh listener. */
    fun pull(swipe: SwipeRefreshLayout) {
        // The spinner is set by hand because calling the listener directly skips it. The listener
        // is the private field filled by setOnRefreshListener, and a layout without one fails the
        // cast.
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }
}
