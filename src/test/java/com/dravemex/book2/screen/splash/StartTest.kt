/*
 * Walks the first start: the splash, onboarding and the screens onboarding hands off to.
 * Robolectric records started activities without running them, so each test builds the next
 * activity itself from the intent its predecessor started. SessionManager carries state between
 * steps, as when skipping onboarding makes the next splash go straight to MainActivity.
 */
package com.dravemex.book2.screen.splash

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dravemex.book2.AppHost
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.screen.genre.interest.GenrePickInterestActivity
import com.dravemex.book2.screen.login.LoginActivity
import com.dravemex.book2.screen.main.MainActivity
import com.dravemex.book2.screen.onboarding.OnBoardingActivity
import com.dravemex.book2.screen.signUp.SignUpActivity
import com.google.firebase.auth.FirebaseAuth
import com.openfreebooks.audiobooks.R
import com.rd.PageIndicatorView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun start() {
        AppHost.start()
        AppHost.backend()
    }

    private fun startSplash(): SplashScreenActivity =
        Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()

    /**
     * nextStartedActivity removes the intent it returns, so each call gives the next start, not
     * the same one.
     */
    private fun nextScreen(from: Activity): Intent = AppHost.await { shadowOf(from).nextStartedActivity }

    private fun onboarding() = Robolectric.buildActivity(OnBoardingActivity::class.java).setup().get()

    @Test
    fun firstStartShowsOnboardingAndSkippingItLeadsTheNextStartToTheMainScreen() {
        // Both are cleared so this run counts as a first start and the splash must create them.
        val session = SessionManager.getInstance().apply { deviceId = null; anonymousUid = null }
        val splash = startSplash()
        assertEquals("Audiobooks version 1.0", splash.findViewById<TextView>(R.id.versionText).text.toString())
        assertEquals(OnBoardingActivity::class.java.name, nextScreen(splash).component?.className)
        assertTrue(splash.isFinishing)
        assertFalse(session.deviceId.isNullOrBlank())
        // Reading result at once needs the anonymous sign-in task to be complete already; an
        // unfinished Task throws instead.
        assertEquals(FirebaseAuth.getInstance().signInAnonymously().result.user!!.uid, session.anonymousUid)

        val onboarding = onboarding()
        // Skip leads to genre interests, and the state it leaves sends the next splash to
        // MainActivity.
        onboarding.findViewById<TextView>(R.id.text_view_skip).performClick()
        assertEquals(GenrePickInterestActivity::class.java.name, nextScreen(onboarding).component?.className)
        assertTrue(onboarding.isFinishing)

        assertEquals(MainActivity::class.java.name, nextScreen(startSplash()).component?.className)
    }

    @Test
    fun onboardingShowsFourPagesAndOpensLoginAndSignUp() {
        val onboarding = onboarding()
        val pages = onboarding.findViewById<RecyclerView>(R.id.rv_viewpager)
        val indicator = onboarding.findViewById<PageIndicatorView>(R.id.page_indicator_view)
        // The pager and its indicator must agree on four pages.
        assertEquals(4, pages.adapter!!.itemCount)
        assertEquals(4, indicator.count)
        assertEquals(onboarding.getString(R.string.onboarding_title_1),
            pages.getChildAt(0).findViewById<TextView>(R.id.text_view_title).text.toString())
        pages.smoothScrollToPosition(2)
        // smoothScrollToPosition animates, so the paused main looper is advanced 50 times by 50
        // ms, 2.5 s in all, letting the scroll settle and the indicator follow.
        repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        assertEquals(2, indicator.selection)

        onboarding.findViewById<TextView>(R.id.text_view_login).performClick()
        // Both screens are started for a result; the request codes are checked as they stand.
        shadowOf(onboarding).nextStartedActivityForResult.let {
            assertEquals(LoginActivity::class.java.name, it.intent.component?.className)
            assertEquals(1021, it.requestCode)
        }
        onboarding.findViewById<TextView>(R.id.text_view_signup).performClick()
        shadowOf(onboarding).nextStartedActivityForResult.let {
            assertEquals(SignUpActivity::class.java.name, it.intent.component?.className)
            assertEquals(1023, it.requestCode)
        }
    }

    @Test
    fun signUpLeadsToLoginAndLoginEndsOnboarding() {
        val onboarding = onboarding()
        val screen = shadowOf(onboarding)
        val signUp = onboarding.findViewById<TextView>(R.id.text_view_signup)
        signUp.performClick()
        screen.receiveResult(screen.nextStartedActivity, Activity.RESULT_CANCELED, null)
        // A cancelled sign-up starts nothing further.
        assertNull(screen.nextStartedActivity)
        signUp.performClick()
        screen.receiveResult(screen.nextStartedActivity, Activity.RESULT_OK, null)
        val login = screen.nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        // A successful sign-up opens login, but onboarding is still not done; only a login result
        // completes it.
        assertFalse(SessionManager.isOnboardingDone())

        // need_open_genre_interest set to true sends the new account to the genre picker.
        screen.receiveResult(login, Activity.RESULT_OK, Intent().putExtra("need_open_genre_interest", true))
        assertEquals(GenrePickInterestActivity::class.java.name, screen.nextStartedActivity.component?.className)
        assertTrue(SessionManager.isOnboardingDone())
        assertTrue(onboarding.isFinishing)

        val again = onboarding()
        again.findViewById<TextView>(R.id.text_view_login).performClick()
        shadowOf(again).run { receiveResult(nextStartedActivity, Activity.RESULT_OK, null) }
        // Without that extra, a successful login goes to the main screen instead.
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
    }
}
