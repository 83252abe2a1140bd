/*
 * Checks signing up from onboarding and the three-step password recovery: email, emailed code, new
 * password. Recovery shows one of three panels on the same screen, and shown tells which one is
 * visible, so each step waits for the next panel before going on. BackendServer.recoveryCode
 * returns the code the backend issued for an email. The validation test submits bad input to each
 * screen and expects it to stay where it is.
 */
package com.dravemex.book2.account

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import backend.BackendServer
import com.dravemex.book2.AppHost
import com.dravemex.book2.account.Account.message
import com.dravemex.book2.account.Account.press
import com.dravemex.book2.account.Account.tap
import com.dravemex.book2.account.Account.type
import com.dravemex.book2.api.BookApi
import com.dravemex.book2.screen.genre.interest.GenrePickInterestActivity
import com.dravemex.book2.screen.login.LoginActivity
import com.dravemex.book2.screen.onboarding.OnBoardingActivity
import com.dravemex.book2.screen.recoverPassword.RecoverPasswordActivity
import com.dravemex.book2.screen.signUp.SignUpActivity
import com.google.android.material.textfield.TextInputLayout
import com.openfreebooks.audiobooks.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignUpRecoverTest {
    @Before
    fun start() = Account.start()

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Goes from onboarding to login and then through the forgot link; the recovery screen is built
     * from the intent login started.
     */
    private fun recoverFromLogin(): RecoverPasswordActivity {
        val (_, _, login) = Account.loginFromOnboarding()
        tap(login, R.id.text_view_forgot)
        return Account.open(RecoverPasswordActivity::class.java, Account.started(login, RecoverPasswordActivity::class.java))
    }

    /**
     * Checks the alert's text, then dismisses it with its positive button.
     */
    private fun alertSays(text: String) = Account.alert().run {
        assertEquals(text, message())
        press(BUTTON_POSITIVE)
    }

    @Test
    fun signUpFromOnboardingThenLogIn() {
        val onboarding = Robolectric.buildActivity(OnBoardingActivity::class.java).setup().get()
        tap(onboarding, R.id.text_view_signup)
        val started = Account.startedForResult(onboarding)
        val signUp = Account.open(SignUpActivity::class.java, started.intent)
        // nanoTime gives each run its own email, so the sign-up is never refused as a duplicate.
        val email = "nora${System.nanoTime()}@example.com"
        type(signUp, R.id.displayNameInput, "Nora Quill")
        type(signUp, R.id.userNameInput, email)
        type(signUp, R.id.passwordInput, "secret1")
        type(signUp, R.id.confirmPasswordInput, "secret1")
        // All four fields are valid, so the form goes to the server.
        tap(signUp, R.id.view_button_submit_sign_up)
        assertEquals("Your account has been created", Account.alert().message())
        assertFalse(signUp.isFinishing) // it waits for the user to confirm the alert
        Account.alert().press(BUTTON_POSITIVE)
        // Confirming the alert finishes sign-up; only then is its result handed to onboarding.
        Account.returnResult(onboarding, started, signUp)
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).resultCode)

        // onboarding goes straight on to log in with the new account
        val loginStarted = Account.startedForResult(onboarding)
        val login = Account.open(LoginActivity::class.java, loginStarted.intent)
        Account.submit(login, email, "secret1")
        Account.returnResult(onboarding, loginStarted, login)
        // A brand-new account's login asks for the genre-interest step; the default of false makes
        // a missing extra fail.
        assertTrue(shadowOf(login).resultIntent.getBooleanExtra("need_open_genre_interest", false))
        Account.started(onboarding, GenrePickInterestActivity::class.java)
    }

    @Test
    fun recoverAPasswordInThreeStepsEachMovingOnOnlyOnSuccess() {
        val email = Account.newAccount()
        // This first visit only requests the code and is left open.
        val asked = recoverFromLogin()
        type(asked, R.id.edit_text_email, email)
        tap(asked, R.id.view_button_email_submit)
        // The code panel appears only after the server has accepted the email.
        AppHost.await { shown(asked, R.id.layout_input_verify) }

        // back later with the emailed code: "I have a code" opens the code step
        val recover = recoverFromLogin()
        tap(recover, R.id.text_view_have_code)
        // The link switches panels without a request, so no wait is needed.
        assertTrue(shown(recover, R.id.layout_input_verify))
        type(recover, R.id.edit_text_verify_code, "wrong")
        tap(recover, R.id.view_button_verification_submit)
        alertSays("The code is wrong or has expired")
        // A wrong code keeps the code panel shown.
        assertTrue(shown(recover, R.id.layout_input_verify))
        type(recover, R.id.edit_text_verify_code, BackendServer.recoveryCode(email))
        tap(recover, R.id.view_button_verification_submit)
        // The right code moves the screen on to the new-password panel.
        AppHost.await { shown(recover, R.id.layout_input_create_new_pass) }

        type(recover, R.id.input_edit_text_new_password, "brandnew1")
        type(recover, R.id.input_edit_text_new_password_repeat, "brandnew1")
        tap(recover, R.id.view_button_create_new_pass)
        alertSays("Your password has been changed")
        // The success alert, once dismissed, finishes the screen.
        assertTrue(recover.isFinishing)
        assertTrue(runBlocking { BookApi().login(email, "brandnew1", "") }.status.isSuccessful)
    }

    @Test
    fun signUpAndRecoveryRefuseAnEmptyOrMalformedField() {
        val onboarding = Robolectric.buildActivity(OnBoardingActivity::class.java).setup().get()
        tap(onboarding, R.id.text_view_signup)
        // The sign-up result is never handed back here; only the field errors matter.
        val signUp = Account.open(SignUpActivity::class.java, Account.startedForResult(onboarding).intent)
        fun error(id: Int) = signUp.findViewById<TextInputLayout>(id).error?.toString()
        fun submit(name: String, email: String, password: String, confirm: String) {
            type(signUp, R.id.displayNameInput, name)
            type(signUp, R.id.userNameInput, email)
            type(signUp, R.id.passwordInput, password)
            type(signUp, R.id.confirmPasswordInput, confirm)
            tap(signUp, R.id.view_button_submit_sign_up)
        }
        // With all fields empty, three fields show errors; the confirm field's error is not
        // checked in this round.
        submit("", "", "", "")
        assertEquals("Please enter a display name", error(R.id.displayNameLayout))
        assertEquals("Please enter your email", error(R.id.userNameLayout))
        assertEquals("Please enter a password", error(R.id.passwordLayout))
        // Example: two characters are below the name's minimum of 3, the email has nothing after
        // the @, and five characters are one short of six.
        submit("Al", "nora@", "12345", "12345")
        assertEquals("Display name must be 3 to 100 characters long", error(R.id.displayNameLayout))
        assertEquals("Please enter a valid email", error(R.id.userNameLayout))
        assertEquals("Password must be at least 6 characters long", error(R.id.passwordLayout))
        // 101 characters exceed the name's maximum of 100, and the two passwords differ in their
        // last character.
        submit("N".repeat(101), "nora@example.com", "secret1", "secret2")
        assertEquals("Display name must be 3 to 100 characters long", error(R.id.displayNameLayout))
        assertEquals("Passwords do not match", error(R.id.confirmPasswordLayout))
        // Lets posted work run before checking that no submit went through.
        AppHost.await { true }
        assertFalse(signUp.isFinishing)

        val email = Account.newAccount()
        val recover = recoverFromLogin()
        // Recovery reports field problems in alerts, not as errors on the fields the way sign-up
        // does.
        tap(recover, R.id.view_button_email_submit)
        alertSays("Please enter your email")
        type(recover, R.id.edit_text_email, "nora@example")
        tap(recover, R.id.view_button_email_submit)
        alertSays("Please enter a valid email")
        type(recover, R.id.edit_text_email, "nobody@example.com")
        tap(recover, R.id.view_button_email_submit)
        // A well-formed email unknown to the server is refused, and the email panel stays shown.
        alertSays("No account uses this email")
        assertTrue(shown(recover, R.id.layout_input_email))

        type(recover, R.id.edit_text_email, email)
        tap(recover, R.id.view_button_email_submit)
        AppHost.await { shown(recover, R.id.layout_input_verify) }
        // With an empty code, the code panel refuses to submit.
        tap(recover, R.id.view_button_verification_submit)
        alertSays("Please enter the verification code")
        type(recover, R.id.edit_text_verify_code, BackendServer.recoveryCode(email))
        tap(recover, R.id.view_button_verification_submit)
        AppHost.await { shown(recover, R.id.layout_input_create_new_pass) }
        // With an empty new password, the last panel refuses to submit.
        tap(recover, R.id.view_button_create_new_pass)
        alertSays("Please enter a password")
        type(recover, R.id.input_edit_text_new_password, "short")
        tap(recover, R.id.view_button_create_new_pass)
        alertSays("Password must be at least 6 characters long")
        type(recover, R.id.input_edit_text_new_password, "brandnew1")
        type(recover, R.id.input_edit_text_new_password_repeat, "brandnew2")
        tap(recover, R.id.view_button_create_new_pass)
        alertSays("Passwords do not match")
        // After three refusals the screen is still open on the new-password panel.
        assertFalse(recover.isFinishing)
    }
}
