package com.dravemex.book2.screen.splash

import com.dravemex.book2.AppHost
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.screen.main.MainActivity
import com.dravemex.book2.screen.onboarding.OnBoardingActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.openfreebooks.audiobooks.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun start() {
        AppHost.start()
        AppHost.backend()
    }

    private fun nextScreenOfSplash(): String? {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        return AppHost.await { shadowOf(splash).nextStartedActivity }.component?.className
    }

    @Test
    fun firstStartShowsOnboardingThenTheMainScreen() {
        assertEquals(OnBoardingActivity::class.java.name, nextScreenOfSplash())
        SessionManager.markOnboardingDone()
        assertEquals(MainActivity::class.java.name, nextScreenOfSplash())

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = AppHost.await { main.findViewById<BottomNavigationView>(R.id.main_tab_navigation) }
        assertEquals(4, tabs.menu.size())
    }
}
