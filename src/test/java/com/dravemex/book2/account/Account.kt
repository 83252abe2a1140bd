/*
 * Shared steps for the account tests. They reset the device to a signed-out state, make and sign
 * in accounts on the backend, drive activities and their dialogs, and pass activity results
 * between screens by hand. Waits go through AppHost.await, so results posted back to the main
 * thread arrive before a check reads them. Results move in a fixed order: startedForResult
 * captures the intent and request code when one screen starts another, the test opens that screen
 * with open, and returnResult later delivers its result once it has finished.
 */
package com.dravemex.book2.account

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dravemex.book2.AppHost
import com.dravemex.book2.api.BookApi
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.repository.db.AppDatabase
import com.dravemex.book2.screen.login.LoginActivity
import com.dravemex.book2.screen.main.MainActivity
import com.dravemex.book2.screen.onboarding.OnBoardingActivity
import com.openfreebooks.audiobooks.R
import kotlinx.coroutines.runBlocking
import kotlin.concurrent.thread
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What the account tests share: the app's start, the dialogs a user reads and taps, accounts. */
object Account {
    /**
     * Counts calls within the JVM, so two accounts made in the same nanosecond still get different
     * emails.
     */
    private var seq = 0

    /**
     * The host's start on a device with nobody signed in and nothing stored (the session object
     * and the database stay open as long as the test JVM).
     */
    fun start() {
        AppHost.start()
        AppHost.backend()
        SessionManager.saveUser(null)
        // The clear runs on a separate thread that is joined: the tables are empty before start
        // returns, and the main thread stays off the database.
        thread { AppDatabase.getDatabase()!!.clearAllTables() }.join()
        // Every test begins after onboarding; tests that need onboarding build OnBoardingActivity
        // directly.
        SessionManager.markOnboardingDone()
    }

    /** A new account on the backend (signed up as the app does), so changes stay out of others' way. */
    fun newAccount(name: String = "Nora Quill"): String {
        // Example: the third call in a run gives acct followed by the current nanoTime, then -2,
        // at the example domain.
        val email = "acct${System.nanoTime()}-${seq++}@example.com"
        // The password is the same default that signedIn uses, so the two pair up without extra
        // arguments.
        val r = runBlocking { BookApi().signup(null, name, email, "secret1", null) }
        // If the signup fails, the server's status message becomes the assertion message.
        assertTrue(r.status.message, r.status.isSuccessful)
        return email
    }

    /** The state an earlier login left: the session cookie and the session user. */
    fun signedIn(email: String, password: String = "secret1") {
        // The empty third argument is passed as is; a failed login stops the test with the
        // server's message.
        val r = runBlocking { BookApi().login(email, password, "") }
        assertTrue(r.status.message, r.status.isSuccessful)
        // Only the returned user goes into the session; no screen is driven.
        SessionManager.saveUser(r.data)
    }

    /**
     * Builds and fully sets up an activity for an intent captured from another screen, so that
     * screen can be driven as if Android had launched it.
     */
    fun <T : Activity> open(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /** The main screen with the personal tab tapped. */
    fun personalTab(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waiting for the tab view covers the main screen's setup; the click then switches to the
        // personal tab.
        AppHost.await { main.findViewById<View>(R.id.main_navigation_personal) }.performClick()
        // The share item appearing means the personal tab's content is in place.
        AppHost.await { main.findViewById<View>(R.id.item_share) }
        return main
    }

    /** Onboarding's "Log in", and the login screen it starts for a result. */
    fun loginFromOnboarding(): Triple<OnBoardingActivity, ShadowActivityResult, LoginActivity> {
        val onboarding = Robolectric.buildActivity(OnBoardingActivity::class.java).setup().get()
        tap(onboarding, R.id.text_view_login)
        // Keeps the login intent and request code so that returnResult can deliver the login
        // result to onboarding later.
        val started = startedForResult(onboarding)
        return Triple(onboarding, started, open(LoginActivity::class.java, started.intent))
    }

    /**
     * Fills both fields and taps login. The caller waits on whatever validation error, alert or
     * result follows.
     */
    fun submit(login: LoginActivity, email: String, password: String) {
        type(login, R.id.til_username, email)
        type(login, R.id.til_password, password)
        tap(login, R.id.view_button_login)
    }

    /** The activity [a] started last, once it is one of [type]. */
    fun started(a: Activity, type: Class<out Activity>): Intent = AppHost.await {
        // Peeks rather than pops, so a start of another type is not consumed while waiting. The
        // pop in also runs once the match is found and removes it.
        shadowOf(a).peekNextStartedActivity()?.takeIf { it.component?.className == type.name }
    }.also { shadowOf(a).nextStartedActivity }

    fun tap(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    fun type(a: Activity, id: Int, text: String) = a.findViewById<TextView>(id).setText(text)

    /** The alert on screen (waiting for it), with its message. */
    fun alert(): AlertDialog =
        AppHost.await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }

    /**
     * Reads the platform's message view; the non-null assertion fails for a dialog without a
     * message.
     */
    fun AlertDialog.message(): String = findViewById<TextView>(android.R.id.message)!!.text.toString()

    fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        // A condition that is already true still goes through AppHost.await, so work the press
        // posts gets the same chance to run as in any other wait.
        AppHost.await { true }
    }

    /** The activity [a] started for a result, as Android would start it. */
    fun startedForResult(a: Activity): ShadowActivityResult =
        AppHost.await { shadowOf(a).nextStartedActivityForResult }.let { ShadowActivityResult(it.intent, it.requestCode) }

    /**
     * Keeps only what returnResult needs to match the result back to the caller: the request
     * intent and its request code.
     */
    class ShadowActivityResult(val intent: Intent, val requestCode: Int)

    /** Hands [done]'s result back to [caller], as Android does when [done] finishes. */
    fun returnResult(caller: Activity, started: ShadowActivityResult, done: Activity) {
        /**
         * The result is read only after the started screen is finishing, so its result code and
         * intent are final.
         */
        AppHost.await { done.isFinishing }
        /**
         * receiveResult finds the request by the captured intent and delivers the code and intent
         * to the caller's onActivityResult.
         */
        shadowOf(caller).receiveResult(started.intent, shadowOf(done).resultCode, shadowOf(done).resultIntent)
    }
}
