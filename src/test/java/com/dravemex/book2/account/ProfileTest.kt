/*
 * Checks what a signed-in user can do with their account: pick interests after a first login,
 * change avatar, name and password, see their profile refreshed from the server, and log out. Each
 * test makes its own backend account with Account.newAccount, so its changes touch no other test.
 * Screens are driven through Account, and each change is confirmed on the server by reading the
 * profile back through profile().
 */
package com.dravemex.book2.account

import android.app.Activity
import android.content.Intent
import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.Bitmap
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dravemex.book2.AppHost
import com.dravemex.book2.account.Account.message
import com.dravemex.book2.account.Account.press
import com.dravemex.book2.account.Account.tap
import com.dravemex.book2.api.BookApi
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.prefs.Preferences
import com.dravemex.book2.repository.db.AppDatabase
import com.dravemex.book2.repository.db.AppRepo
import com.dravemex.book2.screen.genre.interest.GenrePickInterestActivity
import com.dravemex.book2.screen.main.MainActivity
import com.dravemex.book2.screen.user.UserProfileActivity
import com.github.dhaval2404.imagepicker.ImagePickerActivity
import com.openfreebooks.audiobooks.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @Before
    fun start() = Account.start()

    /**
     * Reads the session user's profile from the server and checks that it belongs to the given
     * email; fails if nobody is in the session.
     */
    private fun profile(email: String) = runBlocking {
        BookApi().getUserProfile(SessionManager.getCurrentUser()!!.userId).data!!.also { assertEquals(email, it.username) }
    }

    @Test
    fun aNewAccountPicksThreeInterestsThenOpensTheHome() {
        val email = Account.newAccount()
        val (onboarding, started, login) = Account.loginFromOnboarding()
        Account.submit(login, email, "secret1")
        Account.returnResult(onboarding, started, login)
        // Opened from the intent that onboarding started after it received the login result.
        val pick = Account.open(GenrePickInterestActivity::class.java, Account.started(onboarding, GenrePickInterestActivity::class.java))

        val list = pick.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits for all five genres before tapping, so the submit below meets a loaded list.
        AppHost.await { list.adapter?.itemCount == 5 }
        tap(pick, R.id.viewButtonSubmit)
        // Submitting with no genre chosen is refused with a toast and leaves the screen open.
        assertEquals("Pick at least 3 genres", ShadowToast.getTextOfLatestToast())
        for (i in 0..2) {
            // Positions 0 to 2 choose exactly three genres, the minimum. Each holder is awaited
            // because items bind only after layout.
            AppHost.await { list.findViewHolderForAdapterPosition(i) }.itemView.findViewById<android.view.View>(R.id.cvGenreCover).performClick()
        }
        tap(pick, R.id.viewButtonSubmit)
        Account.started(pick, MainActivity::class.java)
        // The server must have cleared the flag, so the step is not asked for again.
        assertFalse(profile(email).needOpenGenreInterest)
    }

    @Test
    fun profileChangesTheAvatarTheNameAndThePassword() {
        val email = Account.newAccount()
        Account.signedIn(email)
        val main = Account.personalTab()
        tap(main, R.id.layout_logged)
        val screen = Account.open(UserProfileActivity::class.java, Account.started(main, UserProfileActivity::class.java))

        // avatar: "Gallery" → the image picker → the system's picker returns a photo
        tap(screen, R.id.image_view_user_avatar)
        // Clicks the first entry of the alert's list, the gallery choice.
        Account.alert().listView.run { performItemClick(getChildAt(0), 0, 0) }
        val picking = Account.startedForResult(screen)
        // The image picker activity is opened from the captured intent; it in turn starts the
        // system's content picker.
        val picker = Account.open(ImagePickerActivity::class.java, picking.intent)
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "photo.png")
        // A real 400 by 300 PNG is written into the cache directory, so the picker gets an image
        // it can decode.
        photo.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val system = Account.startedForResult(picker)
        assertEquals(Intent.ACTION_GET_CONTENT, system.intent.action)
        // The system picker's answer is a file URI pointing at that photo.
        shadowOf(picker).receiveResult(system.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        Account.returnResult(screen, picking, picker)
        // Waits until the upload has set an avatar on the session user.
        AppHost.await { SessionManager.getCurrentUser()?.avatar }
        assertNotNull(profile(email).avatar)

        tap(screen, R.id.text_view_display_name)
        Account.alert().run {
            findViewById<EditText>(R.id.editTextDisplayName)!!.setText("Nora Q. Quill")
            press(BUTTON_POSITIVE)
        }
        AppHost.await { screen.findViewById<TextView>(R.id.text_view_display_name).text == "Nora Q. Quill" }
        assertEquals("Nora Q. Quill", profile(email).displayName)

        tap(screen, R.id.text_view_password)
        Account.alert().run {
            findViewById<EditText>(R.id.editTextOldPassword)!!.setText("secret1")
            findViewById<EditText>(R.id.editTextNewPassword)!!.setText("secret22")
            findViewById<EditText>(R.id.editTextConfirmNewPassword)!!.setText("secret22")
            press(BUTTON_POSITIVE)
        }
        // Waits for the password dialog to close before checking the server.
        AppHost.await { !ShadowDialog.getLatestDialog().isShowing }
        // Logging in with the new password shows the change reached the server.
        assertTrue(runBlocking { BookApi().login(email, "secret22", "") }.status.isSuccessful)
    }

    @Test
    fun theOwnProfileIsRefreshedWhenTheMainScreenStarts() {
        val email = Account.newAccount("Old Name")
        Account.signedIn(email)
        // changed since (on another device)
        runBlocking { BookApi().updateUserDisplayName("New Name") }
        val main = Account.personalTab()
        // Starting the main screen must fetch the profile and update the session user.
        AppHost.await { SessionManager.getCurrentUser()?.displayName == "New Name" }
        AppHost.await { main.findViewById<TextView>(R.id.text_user_display_name).text == "Hello, New Name" }
        // The initials are the first letters of the two words of the new name.
        assertEquals("NN", main.findViewById<TextView>(R.id.text_initials).text.toString())
    }

    @Test
    fun logOutClearsTheDeviceAndRestartsToMain() {
        Account.signedIn(Account.newAccount())
        val userId = SessionManager.getCurrentUser()!!.userId
        // a book downloaded earlier: its rows and its audio file
        val file = File(RuntimeEnvironment.getApplication().filesDir, "b2-ch00.wav").apply { writeText("RIFF") }
        runBlocking {
            AppRepo.bookmarkBook(BookApi().getBookDetail("b2").data!!, 0, 0)
            // Points b2's audio 0 at that file, so logout has a stored path to delete.
            AppDatabase.getDatabase()!!.getAudioDao().updateAudioPath("b2", 0, file.path)
        }
        val main = Account.personalTab()
        tap(main, R.id.item_logout)
        Account.alert().run {
            assertEquals("Are you sure you want to log out?", message())
            press(BUTTON_POSITIVE)
        }
        val restart = Account.started(main, MainActivity::class.java)
        // The restart clears the task, so no signed-in screen stays behind it.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals("You have logged out", ShadowToast.getTextOfLatestToast())
        // After logout the file, the session user, b2's rows and the cookie's tk key must all be
        // gone.
        assertFalse(file.exists())
        assertNull(SessionManager.getCurrentUser())
        assertNull(runBlocking { AppRepo.getBookById("b2") })
        assertFalse(Preferences.getInstance().cookie.orEmpty().contains("\"tk\""))
        // the server ended the session: it no longer shows this user their own email
        assertNull(runBlocking { BookApi().getUserProfile(userId) }.data!!.username)
    }
}
