/*
 * Drives BookApi end to end against an in-process BackendServer on a loopback port. Each test
 * makes the same suspend calls the screens make, inside runBlocking, and checks both the status
 * wrapper and the data it carries. Session state passes through the tk cookie that a successful
 * login saves, and CookieStore persists that cookie. Any test that needs an account therefore
 * signs in first. The recovery test reads the mailed code straight from
 * BackendServer.recoveryCode.
 */
package com.dravemex.book2.api

import backend.BackendServer
import com.dravemex.book2.prefs.Preferences
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * BookApi, as the screens call it, against the stand-in backend (stubs/backend/BackendServer.java)
 * running in-process on a free loopback port. The app is pointed at it through the "host" setting
 * that ApiService reads.
 */
@RunWith(RobolectricTestRunner::class)
class BookApiBackendTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets its own BookApi, while
     * saved cookies persist across instances through CookieStore.
     */
    private val api = BookApi()

    /**
     * Runs before every test, and it writes the same host each time because BackendServer.shared()
     * hands back the one server this process uses.
     */
    @Before
    fun pointAppAtServer() {
        // ApiService reads "host" once per process, so every test in this process shares one server.
        Preferences.getInstance().putString("host", "http://127.0.0.1:${BackendServer.shared()}/book/api/")
    }

    @Test
    fun loginWithEncryptedCredentialsThenReadProfile() = runBlocking {
        // A successful login also saves the tk session cookie that the later profile call depends
        // on.
        val login = api.login("demo@example.com", "demo1234", "")
        // The server's status message is the assertion text, so a failure shows its reason.
        assertTrue(login.status.message, login.status.isSuccessful)
        val user = login.data!!
        assertEquals("Demo Listener", user.displayName)

        val profile = api.getUserProfile(user.userId)
        assertTrue(profile.status.message, profile.status.isSuccessful)
        assertEquals(user.userId, profile.data!!.userId)
        // The server shows the email only to the signed-in owner, so this also proves the tk cookie.
        assertEquals("demo@example.com", profile.data!!.username)
    }

    @Test
    fun theSessionCookieGoesOnlyToTheHostThatSetIt() = runBlocking {
        assertTrue(api.login("demo@example.com", "demo1234", "").status.isSuccessful)
        val port = BackendServer.shared()
        // a new client's jar reads the saved cookies back
        assertEquals(listOf("tk"), CookieStore().loadForRequest("http://127.0.0.1:$port/book/api/".toHttpUrl()).map { it.name })
        // Same port but a different host name: the jar keys cookies by host, so localhost gets
        // nothing even though it reaches the same server.
        assertEquals(emptyList<Cookie>(), CookieStore().loadForRequest("http://localhost:$port/book/api/".toHttpUrl()))
    }

    @Test
    fun wrongPasswordGivesTheMessageTheAppShows() = runBlocking {
        val login = api.login("demo@example.com", "not-my-password", "")
        assertFalse(login.status.isSuccessful)
        // A rejected login still comes back as a response model, whose status carries the HTTP
        // code and the server's own wording.
        assertEquals(401, login.status.httpCodeStatus)
        assertEquals("Wrong email or password", login.status.message)
    }

    @Test
    fun booksByGenreArePaged() = runBlocking {
        // With three Fiction books on the server, pages of size 2 at offsets 0 and 2 give 2 items
        // and then 1.
        val first = api.getBooksByGenre("Fiction", 0, 2)
        val second = api.getBooksByGenre("Fiction", 2, 2)
        assertTrue(first.status.message, first.status.isSuccessful)
        assertEquals(2, first.data!!.size)
        assertEquals(1, second.data!!.size)
        val ids = (first.data!! + second.data!!).map { it.id }
        // Three distinct ids show that the second page repeats nothing from the first.
        assertEquals(3, ids.toSet().size)
        assertTrue(first.data!!.all { "Fiction" in it.genres.orEmpty() && it.audios!!.isNotEmpty() })
    }

    @Test
    fun requestCommentIsReadBack() = runBlocking {
        assertTrue(api.login("alice@example.com", "password1", "").status.isSuccessful)
        // Uses whichever request the server lists first; the test does not depend on which one it
        // is.
        val requestId = api.getBookRequests(0, 0, 20).data!!.first().id

        val sent = api.commentBookRequest("Count me in for this one", requestId)
        assertTrue(sent.status.message, sent.status.isSuccessful)

        val comments = api.getRequestComments(requestId, 0, 20)
        val comment = comments.data!!.first()
        // data of the send is the new comment's id, and the check relies on the just-posted
        // comment being listed first.
        assertEquals(sent.data, comment.id)
        assertEquals("Count me in for this one", comment.content)
        assertEquals("Alice Moreau", comment.user.displayName)
    }

    @Test
    fun reviewIsWrittenThenReadBack() = runBlocking {
        assertTrue(api.login("bob@example.com", "password1", "").status.isSuccessful)
        val written = api.reviewBook(null, "b2", 4f, "Warm and funny.")
        assertTrue(written.status.message, written.status.isSuccessful)

        val mine = api.getMeReviewByBookId("b2").data!!
        assertEquals(written.data!!.id, mine.id)
        assertEquals(4f, mine.rate, 0f)
        assertEquals("Warm and funny.", mine.content)
        // A total of exactly 1 expects this review to be the only rating b2 has.
        assertEquals(1, api.getBookDetail("b2").data!!.rating!!.total)
    }

    @Test
    fun signUpThenRecoverThePasswordWithTheMailedCode() = runBlocking {
        // nanoTime keeps the address unique, because accounts live as long as the shared server
        // does.
        val email = "carol.${System.nanoTime()}@example.com"
        // Before signup the server answers recovery for this address with 404, which shows the
        // address is unknown to it.
        assertEquals(404, api.sendRecoverVerificationCode(email).status.httpCodeStatus)
        // The argument order SignUpViewModel uses: token, display name, email, password, avatar.
        val signup = api.signup(null, "Carol", email, "carol-pass", null)
        assertTrue(signup.status.message, signup.status.isSuccessful)
        // A newly created account is flagged on its first login to choose genre interests.
        assertTrue(api.login(email, "carol-pass", "").data!!.needOpenGenreInterest)

        assertTrue(api.sendRecoverVerificationCode(email).status.isSuccessful)
        val code = BackendServer.recoveryCode(email)!!
        // The verified code is exchanged for a token, and that token authorises the password
        // change.
        val token = api.recoverVerifyCode(code).data!!
        assertTrue(api.recoverNewPassword(token, "carol-new-pass").status.isSuccessful)
        // Checks that the old password stops working, not only that the new one starts working.
        assertFalse(api.login(email, "carol-pass", "").status.isSuccessful)
        assertTrue(api.login(email, "carol-new-pass", "").status.isSuccessful)
    }
}
