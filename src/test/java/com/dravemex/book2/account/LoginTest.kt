/*
 * Checks the login screen end to end against the backend. It covers email login from the personal
 * tab, Google sign-in from onboarding, the prompt to sync server bookmarks, the background work
 * that stores them, and field validation. Each test starts signed out with an empty database. It
 * opens login for a result from another screen, hands that result back with Account.returnResult,
 * and then checks what the caller does next.
 */
package com.dravemex.book2.account

import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dravemex.book2.AppHost
import com.dravemex.book2.account.Account.loginFromOnboarding
import com.dravemex.book2.account.Account.message
import com.dravemex.book2.account.Account.press
import com.dravemex.book2.account.Account.submit
import com.dravemex.book2.account.Account.tap
import com.dravemex.book2.account.Account.type
import com.dravemex.book2.api.BookApi
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.prefs.Preferences
import com.dravemex.book2.repository.db.AppDatabase
import com.dravemex.book2.repository.db.AppRepo
import com.dravemex.book2.repository.model.Bookmarked
import com.dravemex.book2.screen.genre.interest.GenrePickInterestActivity
import com.dravemex.book2.screen.login.LoginActivity
import com.dravemex.book2.screen.main.MainActivity
import com.dravemex.book2.worker.BookWorkScheduler
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.google.android.material.textfield.TextInputLayout
import com.openfreebooks.audiobooks.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * Runs before every test, so no session user or stored rows carry over from an earlier one.
     */
    @Before
    fun start() = Account.start()

    @Test
    fun emailLoginFromThePersonalTabShowsTheServersErrorThenSignsIn() {
        val main = Account.personalTab()
        // Tapping the signed-out area starts login for a result, not as a plain start.
        tap(main, R.id.layout_un_logged)
        val started = Account.startedForResult(main)
        val login = Account.open(LoginActivity::class.java, started.intent)

        // A wrong password must raise the server's error as an alert and keep the login screen
        // open for another try.
        submit(login, "demo@example.com", "not-my-password")
        Account.alert().run {
            assertEquals("Wrong email or password", message())
            press(BUTTON_POSITIVE)
        }
        submit(login, "demo@example.com", "demo1234")
        // demo has a bookmark on the server, so the sync prompt comes first; declining finishes
        Account.alert().press(BUTTON_NEGATIVE)

        // The caller gets OK and no genre-interest step for an existing account; the default of
        // true makes a missing extra fail.
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertFalse(shadowOf(login).resultIntent.getBooleanExtra("need_open_genre_interest", true))
        assertEquals("demo@example.com", SessionManager.getCurrentUser()?.username)
        // The stored cookie must now hold a quoted tk key; the logout test in ProfileTest checks
        // that it is gone again.
        assertTrue(Preferences.getInstance().cookie!!.contains("\"tk\""))
        // The main screen switches to the signed-in layout only after the result reaches it.
        Account.returnResult(main, started, login)
        // takeIf holds the wait until the greeting view is actually shown, not merely present.
        val hello = AppHost.await { main.findViewById<TextView>(R.id.text_user_display_name).takeIf { it.isShown } }
        assertEquals("Hello, Demo Listener", hello.text.toString())
        assertEquals(View.GONE, main.findViewById<View>(R.id.layout_un_logged).visibility)
    }

    @Test
    fun googleLoginSendsTheTokenAndANewAccountGoesOnToPickInterests() {
        val (onboarding, started, login) = loginFromOnboarding()
        tap(login, R.id.btn_google_sign_in)
        val google = Account.startedForResult(login)
        // The login screen must start the sign-in with request code 10216. The result below is
        // delivered against that same captured intent.
        assertEquals(10216, google.requestCode)

        // The Google sign-in activity's result: the chosen account with its ID token (a JWT).
        val email = "g${System.nanoTime()}@gmail.example"
        val claims = """{"email":"$email","name":"Gus Field"}""".toByteArray()
        // Three dot-separated parts, as in a JWT. The claims are URL-safe encoded without padding
        // or line breaks, and the outer parts are fixed test values.
        val token = "e30." + Base64.encodeToString(claims, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) + ".c2ln"
        // The email and name given to the account match those inside the token's claims.
        val account = GoogleSignInAccount.zaa("g1", token, email, "Gus Field", null, null, null, 4102444800L, "g1", HashSet())
        // Answers the sign-in activity as the platform would: RESULT_OK, with the account and a
        // success status in the result intent.
        shadowOf(login).receiveResult(google.intent, Activity.RESULT_OK,
            Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS))

        Account.returnResult(onboarding, started, login)
        // The new session user must carry the name from the token's claims, which shows the token
        // reached the backend.
        assertEquals("Gus Field", SessionManager.getCurrentUser()?.displayName)
        // A fresh account is routed to picking interests; started waits until onboarding starts
        // that screen.
        Account.started(onboarding, GenrePickInterestActivity::class.java)
    }

    @Test
    fun syncPromptCopiesTheServerBookmarksIntoMyBooks() {
        val (_, _, login) = loginFromOnboarding()
        submit(login, "alice@example.com", "password1")
        Account.alert().run {
            assertEquals("Do you want to sync your saved books?", message())
            press(BUTTON_POSITIVE)
        }
        // Accepting the prompt finishes login at once. The copy into the database happens later in
        // background work, hence the wait below.
        assertTrue(login.isFinishing)
        // SyncBookBookmarkedWorker (tag sync_bookmarked) fetched book b1 and stored it bookmarked
        val book = AppHost.await { runBlocking { AppRepo.getBookById("b1") }?.takeIf { it.bookmarked == 1 } }
        val server = runBlocking { BookApi().getBookmarked(0, 100) }.data!!.first { it.bookId == "b1" }
        // The local listening position and audio index must equal the ones the server holds for
        // b1.
        assertEquals(server.currentPos, book.listeningCurrentDuration)
        assertEquals(server.currentAudioIndex, book.listeningAudioIndex)
        // The book's two audio rows are stored along with it.
        assertEquals(2, runBlocking { AppDatabase.getDatabase()!!.getAudioDao().getAudiosByBookId("b1") }.size)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppHost.await { main.findViewById<View>(R.id.main_navigation_library) }.performClick()
        // Searches depth first for a shown text view whose text is exactly the given string;
        // hidden branches are skipped.
        fun shows(v: View, text: String): Boolean = v.isShown && ((v as? TextView)?.text?.toString() == text ||
            (v as? ViewGroup)?.let { g -> (0 until g.childCount).any { shows(g.getChildAt(it), text) } } == true)
        // The synced book's title must appear on the library tab.
        AppHost.await { shows(main.window.decorView, book.title) }
    }

    @Test
    fun aLongBookmarkListIsSyncedInParts() {
        // the sync prompt hands the server's whole list on; 200 bookmarks are more than one work's input holds
        val marks = (1..200).map { Bookmarked("b1", it * 1000L, 0, it.toLong()) }
        BookWorkScheduler.enqueueSyncBookmarked(RuntimeEnvironment.getApplication(), marks)
        // Passes only once the parts have run and b1 is stored as bookmarked.
        AppHost.await { runBlocking { AppRepo.getBookById("b1") }?.takeIf { it.bookmarked == 1 } }
    }

    @Test
    fun loginRefusesAnEmptyOrMalformedField() {
        val (_, _, login) = loginFromOnboarding()
        fun error(id: Int) = login.findViewById<TextInputLayout>(id).error?.toString()

        // One tap on empty fields produces both errors, so both fields are checked before anything
        // is sent.
        submit(login, "", "")
        assertEquals("Please enter your email", error(R.id.layout_username))
        assertEquals("Please enter a password", error(R.id.layout_password))
        // Example: an email domain with no dot fails the email check, and a five-character
        // password is one short of six.
        submit(login, "demo@example", "demo1")
        assertEquals("Please enter a valid email", error(R.id.layout_username))
        assertEquals("Password must be at least 6 characters long", error(R.id.layout_password))
        // Lets posted work run, so the checks below would catch a login sent despite the errors.
        AppHost.await { true }
        assertNull(SessionManager.getCurrentUser())
        assertEquals(View.GONE, login.findViewById<View>(R.id.progressbar).visibility)
    }
}
