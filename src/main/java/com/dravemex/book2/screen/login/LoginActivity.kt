/*
 * Drives the login screen: email/password or Google sign-in feeds LoginViewModel.login, and the
 * activity reacts to the view model's loadState and messages. Clicks are routed through one
 * onClick, and Google sign-in round-trips through startActivityForResult and onActivityResult.
 * Validation errors are shown on the input layouts and cleared as the user types. A LOADING state
 * hides the login button and disables the form. DONE, or either answer of the bookmark-sync
 * dialog, ends the screen through onDone, which returns RESULT_OK to the caller.
 */
package com.dravemex.book2.screen.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.booklist.BaseActivity
import com.dravemex.book2.common.ext.handleUiEvent
import com.dravemex.book2.common.ext.hideKeyboard
import com.dravemex.book2.common.ext.makeAlertDialog
import com.dravemex.book2.common.ext.showToast
import com.dravemex.book2.util.Analytics as AnalyticsHelper
import com.dravemex.book2.util.InputValidator
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.common.constants.RefreshState
import com.dravemex.book2.dispatcher.command.CommandAction
import com.dravemex.book2.dispatcher.command.EventObserver
import com.dravemex.book2.screen.recoverPassword.RecoverPasswordActivity
import com.dravemex.book2.screen.signUp.SignUpActivity
import com.dravemex.book2.worker.BookWorkScheduler as WorkerHelper
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity(), View.OnClickListener {
    // Scoped to this activity, so a running login coroutine outlives configuration changes and its
    // results reach the recreated activity through the observed LiveData.
    private val loginViewModel: LoginViewModel by viewModels()
    // Built on first use. Requesting the id token with the server client id is what makes the
    // returned account carry the idToken that handleGoogleSignInResult forwards to login.
    private val googleClient by lazy {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.server_client_id))
            .requestProfile()
            .requestEmail()
            .build()
        GoogleSignIn.getClient(this, gso)
    }

    // Clears the username field's error as soon as its text changes, so a message set by
    // submitLogin disappears once the user starts correcting it.
    private val usernameWatcher by lazy {
        object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                layout_username.error = null
            }

            override fun afterTextChanged(s: Editable?) = Unit
        }
    }

    // Does the same as usernameWatcher, for the password field's error.
    private val passwordWatcher by lazy {
        object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                layout_password.error = null
            }

            override fun afterTextChanged(s: Editable?) = Unit
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_login

    // Does nothing when no view has focus. This method itself does not clear the focused view's
    // focus.
    private fun hideKeyboardKeepingFocus() {
        val view = currentFocus
        (view ?: return).hideKeyboard()
    }

    private fun goBack() {
        onBackPressed()
    }

    // Tells the launching activity whether the genre-interest screen should be opened, taking the
    // flag from the saved session user. With no current user, the flag is false.
    private fun onDone() {
        AnalyticsHelper.log("login")
        val intent = Intent()
        intent.putExtra(
            "need_open_genre_interest",
            SessionManager.getCurrentUser()?.needOpenGenreInterest ?: false
        )
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun openRecoverPassword() {
        startActivity(Intent(this, RecoverPasswordActivity::class.java))
    }

    // The request code passed here must match the one checked in onActivityResult, or the result
    // is ignored.
    private fun startGoogleSignIn() {
        AnalyticsHelper.log("gg_signin_pr")
        val intent = googleClient.signInIntent
        startActivityForResult(intent, 10216)
    }

    // getResult throws ApiException when sign-in failed or was cancelled; the catch records the
    // exception to Crashlytics and shows a generic toast. An account whose idToken is null or
    // blank also stops here, so login is only reached with a non-blank token.
    private fun handleGoogleSignInResult(data: Intent?) {
        try {
            val account: GoogleSignInAccount? =
                GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
            if (account?.idToken.isNullOrBlank()) {
                showToast("Have something error, please try again later!")
                return
            }
            // Only the token argument is set; username and password keep their empty-string
            // defaults.
            loginViewModel.login(token = account?.idToken ?: "")
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            showToast("Have something error, please try again later!")
        }
    }

    // Each validator returns a string resource id for an error, or a negative number when the
    // input is valid. Both fields are checked before deciding, so both errors can show at once.
    // login runs only when both results are negative.
    private fun submitLogin() {
        AnalyticsHelper.log("submit_login_pr")
        val username = til_username.text?.toString()
        val usernameError = InputValidator.validateEmail(username)
        if (usernameError >= 0) {
            layout_username.error = getString(usernameError)
        }
        val password = til_password.text?.toString()
        val passwordError = InputValidator.validatePassword(password)
        if (passwordError >= 0) {
            layout_password.error = getString(passwordError)
        }
        if (usernameError < 0 && passwordError < 0) {
            loginViewModel.login(username!!, password!!)
        }
    }

    private fun openSignUp() {
        AnalyticsHelper.log("signup_pr")
        startActivity(Intent(this, SignUpActivity::class.java))
    }

    // Close and forgot-password are left untouched, so they stay usable while a request is
    // running.
    private fun setFormEnabled(enabled: Boolean) {
        til_username.isEnabled = enabled
        til_password.isEnabled = enabled
        view_button_login.isClickable = enabled
        button_signup.isClickable = enabled
        btn_google_sign_in.isClickable = enabled
    }

    // The dialog is non-cancelable, so the user must choose, and both answers end with onDone. Yes
    // also queues a background sync of loginViewModel.bookmarked; that step is skipped when the
    // list is null or empty.
    private fun showSyncBookmarkedDialog() {
        AnalyticsHelper.log("al_prompt_sync")
        val dialog = makeAlertDialog()
            .setTitle(getString(R.string.login_success))
            .setMessage(getString(R.string.message_do_u_want_to_sync_bookmarked))
            .setNegativeButton(getString(R.string.alert_no)) { _, _ ->
                AnalyticsHelper.log("al_prompt_sync_no_pr")
                onDone()
            }
            .setPositiveButton(getString(R.string.alert_yes)) { dialog, _ ->
                AnalyticsHelper.log("al_prompt_sync_ok_pr")
                val bookmarked = loginViewModel.bookmarked
                if (!bookmarked.isNullOrEmpty()) {
                    WorkerHelper.enqueueSyncBookmarked(
                        this,
                        bookmarked
                    )
                }
                onDone()
            }.setCancelable(false)
        showDialog(dialog)
    }

    // NONE restores the form after a failed login. DONE arrives only when the user has no server
    // bookmarks. Otherwise the view model posts the sync prompt and leaves the state at LOADING,
    // which keeps the form disabled behind the dialog.
    override fun initListeners() {
        loginViewModel.loadState.observe(this, Observer {
            when (it) {
                RefreshState.NONE -> {
                    progressbar.visibility = View.GONE
                    button_login.visibility = View.VISIBLE
                    setFormEnabled(true)
                }
                RefreshState.LOADING -> {
                    progressbar.visibility = View.VISIBLE
                    button_login.visibility = View.GONE
                    setFormEnabled(false)
                }
                RefreshState.DONE -> {
                    onDone()
                }
                else -> {}
            }
        })
        // The sync prompt is handled here. Every other event, such as SHOW_ALERT carrying the
        // server message, goes to handleUiEvent.
        loginViewModel.messages.observe(this, EventObserver {
            if (it.getAction() == CommandAction.SHOW_ALERT_PROMPT_SYNC_BOOKMARKED) {
                showSyncBookmarkedDialog()
            } else {
                handleUiEvent(it)
            }
        })
    }

    override fun initData(savedInstanceState: Bundle?) {
        button_signup.setOnClickListener(this)
        view_button_login.setOnClickListener(this)
        layout_container.setOnClickListener(this)
        image_view_close.setOnClickListener(this)
        btn_google_sign_in.setOnClickListener(this)
        text_view_forgot.setOnClickListener(this)
        til_password.apply {
            // Returning false lets the system go on with its default handling of the IME action
            // after the login attempt.
            setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitLogin()
                }
                return@setOnEditorActionListener false
            }
        }

        til_username.addTextChangedListener(usernameWatcher)
        til_password.addTextChangedListener(passwordWatcher)
    }

    // Results for any other request code only reach super.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 10216) {
            handleGoogleSignInResult(data)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.button_signup -> {
                openSignUp()
            }
            R.id.view_button_login -> {
                submitLogin()
            }
            R.id.layout_container -> {
                hideKeyboardKeepingFocus()
            }
            R.id.image_view_close -> {
                goBack()
            }
            R.id.btn_google_sign_in -> {
                startGoogleSignIn()
            }
            R.id.text_view_forgot -> {
                openRecoverPassword()
            }
        }
    }

    override fun onDestroy() {
        til_username.removeTextChangedListener(usernameWatcher)
        til_password.removeTextChangedListener(passwordWatcher)
        super.onDestroy()
    }
}
