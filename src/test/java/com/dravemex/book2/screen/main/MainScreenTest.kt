/*
 * Robolectric tests of MainActivity. They cover tab switching through nested NavHostFragments, the
 * services and remote values set up at start, keeping the tab after recreation, and the rule that
 * decides when to ask for a review. shownTab walks from the root host through MainFragment and the
 * tab host down to the screen shown. events() reads the analytics lines logged under the "FA" tag.
 * Before each test, AppHost starts the app and its backend and onboarding is marked done.
 */
package com.dravemex.book2.screen.main

import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.dravemex.book2.AppHost
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.dispatcher.BaseEvent
import com.dravemex.book2.dispatcher.KtEventDispatcher
import com.dravemex.book2.receivers.ConnectivityReceiver
import com.dravemex.book2.repository.db.AppDatabase
import com.dravemex.book2.repository.db.DataCacheRepository
import com.dravemex.book2.repository.model.DataCache
import com.dravemex.book2.screen.main.discovery.DiscoveryFragment
import com.dravemex.book2.screen.main.mybook.MyBooksFragment
import com.dravemex.book2.screen.main.personal.PersonalFragment
import com.dravemex.book2.screen.main.search.SearchFragment
import com.dravemex.book2.services.NetworkSchedulerService
import com.dravemex.book2.util.RemoteConfigValues
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.openfreebooks.audiobooks.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Before
    fun start() {
        AppHost.start()
        AppHost.backend()
        SessionManager.markOnboardingDone()
    }

    /** Analytics events as the Firebase Analytics stand-in logs them. */
    private fun events() = ShadowLog.getLogsForTag("FA").map { it.msg }

    /** The resumed screen of the selected tab: root host → MainFragment → tab host → its screen. */
    private fun shownTab(main: MainActivity): Fragment? {
        val root = main.supportFragmentManager.findFragmentById(R.id.root_nav_host) as NavHostFragment
        val mainFragment = root.childFragmentManager.primaryNavigationFragment ?: return null
        val tab = mainFragment.childFragmentManager.primaryNavigationFragment ?: return null
        return tab.childFragmentManager.primaryNavigationFragment?.takeIf { it.isResumed }
    }

    @Test
    fun mainScreenOpensEachTabAndSetsUpItsServices() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = AppHost.await { main.findViewById<BottomNavigationView>(R.id.main_tab_navigation) }
        assertEquals(DiscoveryFragment::class.java, AppHost.await { shownTab(main) }.javaClass)
        // This is MainFragment's child manager, which holds the tab hosts that the loop counts.
        val tabHosts = main.supportFragmentManager.findFragmentById(R.id.root_nav_host)!!.childFragmentManager
            .primaryNavigationFragment!!.childFragmentManager
        // the mini player frame is hidden on the tabs' screen (it shows on the screens above it)
        assertEquals(View.GONE, main.findViewById<View>(R.id.bottom_player_controller_frame).visibility)
        // The order ends back on the discovery tab, so the start tab plus four switches gives five
        // screens in all.
        for ((item, screen) in listOf(
            R.id.main_navigation_search to SearchFragment::class.java,
            R.id.main_navigation_library to MyBooksFragment::class.java,
            R.id.main_navigation_personal to PersonalFragment::class.java,
            R.id.main_navigation_discovery to DiscoveryFragment::class.java,
        )) {
            tabs.findViewById<View>(item).performClick()
            // The test waits for the clicked tab's screen to be the resumed one.
            AppHost.await { shownTab(main)?.takeIf { it.javaClass == screen } }
            assertEquals(item, tabs.selectedItemId)
            assertEquals(1, tabHosts.fragments.size) // only the selected tab is attached
        }

        // The activity's first started service is the network watcher.
        val watcher = shadowOf(main.application).nextStartedService
        assertEquals(NetworkSchedulerService::class.java.name, watcher.component?.className)
        // Remote Config: MainActivity's fetch interval; with no fetched values the screens get the fallbacks
        assertEquals(3600, FirebaseRemoteConfig.getInstance().info.configSettings.minimumFetchIntervalInSeconds)
        // With no fetched values, RemoteConfigValues returns these fallback values.
        assertEquals(main.getString(R.string.ads_native), RemoteConfigValues.nativeAdUnitId)
        assertEquals(1L, RemoteConfigValues.interstitialActionCount)
        assertEquals(2, RemoteConfigValues.minAppOpenShowCount)
        assertEquals(2, RemoteConfigValues.scheduledAppOpenShowCount)
        // analytics: the install source (side-loaded here), the installation id, each screen shown
        val events = AppHost.await { events().takeIf { e -> e.any { it.startsWith("user property pseudo_id=") } } }
        assertTrue(events.containsAll(listOf("event installation_source Bundle[{}]", "event installation_failure Bundle[{}]")))
        // Five screen views are expected: discovery at start plus the four tab clicks.
        assertEquals(5, events.count { it.startsWith("event screen_view") && "screen_name=" in it })

        // the network watcher as MainActivity starts it: a network drop posts the flag event; stopped, it no longer listens
        val service = Robolectric.buildService(NetworkSchedulerService::class.java, watcher).create().startCommand(0, 1)
        // Dropping the network and broadcasting the change, then idling the looper, delivers the
        // broadcast to the receiver.
        shadowOf(main.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        main.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        ShadowLooper.idleMainLooper()
        // The dispatcher's channel must now hold BaseEvent(false).
        assertEquals(BaseEvent(false), KtEventDispatcher.getChannel(105).valueOrNull)
        service.destroy()
        // Once the service is destroyed, no ConnectivityReceiver stays registered.
        assertTrue(shadowOf(main.application).registeredReceivers.none { it.broadcastReceiver is ConnectivityReceiver })
    }

    @Test
    fun tabsStillSwitchAfterTheScreenIsRecreated() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        AppHost.await { controller.get().findViewById<View>(R.id.main_navigation_search) }.performClick()
        AppHost.await { shownTab(controller.get()) as? SearchFragment }
        // the device turns: Android recreates the screen from its saved state
        val main = controller.recreate().get()
        // The search tab is still the one shown, and switching tabs still works afterwards.
        assertEquals(SearchFragment::class.java, AppHost.await { shownTab(main) }.javaClass)
        main.findViewById<View>(R.id.main_navigation_library).performClick()
        AppHost.await { shownTab(main) as? MyBooksFragment }
    }

    @Test
    fun reviewPromptOnlyOnTheOpenCountsTheRuleAllows() {
        // Of the four cases, only four earlier opens with no rating asks for a review. Zero or
        // three opens, or a last rating of 4, does not.
        val cache = DataCacheRepository.getInstance()
        // (opens before this one, the user's last rating) -> asked for a review
        val cases = listOf(Triple(4, 0, true), Triple(0, 0, false), Triple(3, 0, false), Triple(4, 4, false))
        // Exactly one case prompts, so after the loop the log holds one request event and one
        // failure event.
        for ((opens, rate, asked) in cases) {
            runBlocking {
                // The open count is written straight into the data cache before launch.
                AppDatabase.getDatabase()!!.getDataCacheDao().insertDataCache(DataCache("open_count", "$opens"))
                cache.setLastUserRate(rate)
            }
            // The prompt flag is cleared, and appOpenCount is set to -1 so the wait below can tell
            // when MainViewModel has read the count.
            val session = SessionManager.getInstance().apply { isRatingPromptShown = false; appOpenCount = -1 }
            // Only create runs here. Start and resume follow once the count is read.
            val controller = Robolectric.buildActivity(MainActivity::class.java).create()
            AppHost.await { session.appOpenCount != -1 } // MainViewModel has read the count
            controller.start().resume()
            // This open adds one to the count, so four stored opens become 5.
            AppHost.await { runBlocking { cache.getAppOpenCount() } == opens + 1 }
            // the check comes a second later (delay() runs in real time off the main dispatcher)
            repeat(100) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
            assertEquals("$opens opens, rated $rate", asked, session.isRatingPromptShown)
            // The activity is taken down so the next case starts a fresh one.
            controller.pause().stop().destroy()
        }
        // the real Play review manager: with no Play Store on this host its request fails
        assertEquals(listOf("event request_rating_app Bundle[{}]", "event request_rating_app_fail Bundle[{}]"),
            events().filter { "rating" in it })
    }
}
