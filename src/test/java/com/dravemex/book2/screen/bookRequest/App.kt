/*
 * Helpers for the review and request tests. start resets the app to signed out with onboarding
 * done, and main builds MainActivity. screen waits until the fragment on top of the root
 * navigation is resumed and of the requested type. Robolectric only records an activity started
 * for a result, so forResult plays out the caller's lifecycle, runs the child and delivers its
 * result back in order. logInFrom uses forResult to drive LoginActivity.
 */
package com.dravemex.book2.screen.bookRequest

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.dravemex.book2.AppHost
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.screen.login.LoginActivity
import com.dravemex.book2.screen.main.MainActivity
import com.dravemex.book2.screen.starting.StartingActivity
import com.openfreebooks.audiobooks.R
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The review and request tests' way in: the app after onboarding, signed out, and the taps a user makes. */
object App {

    fun start() {
        AppHost.start()
        AppHost.backend()
        SessionManager.saveUser(null)
        SessionManager.markOnboardingDone()
    }

    fun main(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** A tapped notification carrying [data] (as StartingActivity receives it), then the main screen. */
    fun fromNotification(vararg data: Pair<String, String>): ActivityController<MainActivity> {
        val tap = Intent().apply { data.forEach { putExtra(it.first, it.second) } }
        // StartingActivity receives the notification extras, and the main screen is then built
        // separately, since Robolectric does not launch what StartingActivity starts.
        Robolectric.buildActivity(StartingActivity::class.java, tap).setup()
        return main()
    }

    /** The screen on top of the app's root navigation. */
    inline fun <reified F : Fragment> screen(main: Activity): F = AppHost.await {
        ((main as MainActivity).supportFragmentManager.findFragmentById(R.id.root_nav_host) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment?.takeIf { it.isResumed } as? F
    }

    /** Personal tab → "Request a book": the request list. */
    fun requests(main: Activity): BookRequestsFragment {
        // Each wait yields the view once it exists, so the taps land only after the navigation and
        // the personal page are shown.
        AppHost.await { main.findViewById<View>(R.id.main_navigation_personal) }.performClick()
        AppHost.await { main.findViewById<View>(R.id.item_request_book) }.performClick()
        return screen(main)
    }

    fun text(v: View, id: Int): String = v.findViewById<TextView>(id).text.toString()

    /**
     * The activity [caller] started for a result: it comes up over [caller] (paused and stopped), [use]
     * drives it until it finishes, and its result goes back before [caller] resumes, as on Android.
     */
    fun <A : Activity> forResult(caller: ActivityController<out Activity>, type: Class<A>, use: (A) -> Unit) {
        // The caller's started-for-result intent is waited for, and it must target the expected
        // activity class.
        val started = AppHost.await { shadowOf(caller.get()).nextStartedActivityForResult }
        assertEquals(type.name, started.intent.component?.className)
        // The caller is paused and stopped before the child is set up, the order Android uses when
        // one activity covers another.
        caller.pause().stop()
        val child = Robolectric.buildActivity(type, started.intent).setup().get()
        use(child)
        AppHost.await { child.isFinishing }
        // The result is delivered before restart and resume, so the caller's result handling runs
        // before it resumes.
        shadowOf(caller.get()).receiveResult(started.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        caller.restart().resume()
        AppHost.await { true }
    }

    /** [caller] sent the user to login: type, press the button, decline the bookmark sync. */
    fun logInFrom(caller: ActivityController<out Activity>, email: String, password: String = "secret1") =
        forResult(caller, LoginActivity::class.java) { login ->
            login.findViewById<TextView>(R.id.til_username).text = email
            login.findViewById<TextView>(R.id.til_password).text = password
            login.findViewById<View>(R.id.view_button_login).performClick()
            // After the button, the login either finishes on its own or shows the sync dialog; the
            // wait accepts either one.
            AppHost.await { login.isFinishing || dialog() != null }
            // The negative button declines the sync; if no dialog showed, nothing is tapped.
            dialog()?.getButton(AlertDialog.BUTTON_NEGATIVE)?.performClick()
        }

    /**
     * Only a dialog that is still showing is returned, so an earlier dismissed dialog counts as
     * none.
     */
    fun dialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
}
