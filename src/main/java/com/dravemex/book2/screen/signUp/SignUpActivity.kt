/*
 * Collects a display name, email, password and password confirmation, checks them locally and
 * passes valid input to SignUpViewModel. The view model's loadState drives the screen: LOADING
 * shows the progress bar and locks the form, NONE restores it, and DONE shows a success alert
 * whose confirmation leaves the screen with RESULT_OK. Failure alerts come through the view
 * model's events stream. Each field has its own TextWatcher that clears that field's error as soon
 * as the user edits it. The listeners attached in initData are detached again in onDestroy.
 */
package com.dravemex.book2.screen.signUp

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.booklist.BaseActivity
import com.dravemex.book2.common.constants.LoadState
import com.dravemex.book2.common.ext.hideKeyboard
import com.dravemex.book2.common.ext.observeActivityEvents
import com.dravemex.book2.common.ext.showAlertDialog
import com.dravemex.book2.util.InputValidator

class SignUpActivity : BaseActivity(), View.OnClickListener {
    private val viewModel: SignUpViewModel by viewModels()
    /**
     * Each watcher is created once and kept, so the same instance added in initData is the one
     * removed in onDestroy; a new instance would not be found by removeTextChangedListener.
     */
    private val displayNameWatcher by lazy { DisplayNameWatcher(this) }
    private val passwordWatcher by lazy { PasswordWatcher(this) }
    private val confirmPasswordWatcher by lazy { ConfirmPasswordWatcher(this) }
    private val emailWatcher by lazy { EmailWatcher(this) }
    private fun goBack() {
        onBackPressed()
    }

    private fun clearCurrentFocus() {
        currentFocus?.let {
            it.hideKeyboard()
            it.clearFocus()
        }
    }

    /**
     * RESULT_OK tells the caller the account was created; the screen stays until the user confirms
     * the alert, which finishes it with this result.
     */
    private fun showSignUpSuccess() {
        showAlertDialog(
            null,
            getString(R.string.create_account_success),
            { dialog, position -> onAlertConfirmed(dialog, position) })
        setResult(Activity.RESULT_OK)
    }

    /**
     * Both parameters are ignored, so confirming the success alert behaves like a back press.
     */
    private fun onAlertConfirmed(dialog: DialogInterface, which: Int) {
        onBackPressed()
    }

    /**
     * Every field is validated before the final gate, so one tap shows all current errors at once
     * rather than stopping at the first bad field.
     */
    private fun submitSignUp() {
        // Stays -1 while the display name is valid; otherwise it holds the string resource id of
        // the error.
        var errorCode = -1
        val displayName = findViewById<TextInputEditText>(ResourceIds.displayNameInput).text?.toString()
        if (displayName.isNullOrBlank()) {
            errorCode = R.string.error_display_name_empty
            findViewById<TextInputLayout>(ResourceIds.displayNameLayout).error =
                getString(R.string.error_display_name_empty)
        } else if (displayName.length < 3 || displayName.length > 100) {
            // Valid lengths are 3 to 100 inclusive, so "Al" (2) fails here and "Ann" (3) passes.
            errorCode = R.string.error_display_name_format
            findViewById<TextInputLayout>(ResourceIds.displayNameLayout).error =
                getString(R.string.error_display_name_format)
        }
        // The validators return a string resource id on error, or a negative value when the input is valid.
        val email = findViewById<TextInputEditText>(ResourceIds.userNameInput).text?.toString()
        val emailErrorCode = InputValidator.validateEmail(email)
        if (emailErrorCode >= 0) {
            findViewById<TextInputLayout>(ResourceIds.userNameLayout).error = getString(emailErrorCode)
        }
        val password = findViewById<TextInputEditText>(ResourceIds.passwordInput).text?.toString()
        val passwordErrorCode = InputValidator.validatePassword(password)
        if (passwordErrorCode >= 0) {
            findViewById<TextInputLayout>(ResourceIds.passwordLayout).error = getString(passwordErrorCode)
        }
        val confirmPassword = findViewById<TextInputEditText>(ResourceIds.confirmPasswordInput).text?.toString()
        // Only checked when a password was entered: "abc123" against "abc12" sets the mismatch
        // error, while a blank password skips this check and leaves the error to the password
        // validator.
        val confirmPasswordErrorCode = if (!password.isNullOrBlank() && password != confirmPassword) {
            findViewById<TextInputLayout>(ResourceIds.confirmPasswordLayout).error = getString(R.string.error_password_not_match)
            R.string.error_password_not_match
        } else {
            -1
        }
        // The call is made only when all four codes are negative. displayName cannot be null here
        // because the blank check above would have set errorCode.
        if (errorCode < 0 && emailErrorCode < 0 && passwordErrorCode < 0 && confirmPasswordErrorCode < 0) {
            viewModel.signUp(displayName!!, email!!, password!!)
        }
    }

    /**
     * The submit container is made unclickable instead of disabled, so taps on it are ignored
     * while a request is running.
     */
    private fun setFormEnabled(enabled: Boolean) {
        findViewById<RelativeLayout>(ResourceIds.submitButton).isClickable = enabled
        findViewById<TextInputEditText>(ResourceIds.displayNameInput).isEnabled = enabled
        findViewById<TextInputEditText>(ResourceIds.userNameInput).isEnabled = enabled
        findViewById<TextInputEditText>(ResourceIds.passwordInput).isEnabled = enabled
        findViewById<TextInputEditText>(ResourceIds.confirmPasswordInput).isEnabled = enabled
    }

    /**
     * A null state, or any value not listed, changes nothing. DONE leaves the progress bar shown
     * and the form locked, so no second submit can start before the alert closes the screen.
     */
    private fun handleLoadState(loadState: LoadState?) {
        when (loadState) {
            LoadState.NONE -> {
                findViewById<ProgressBar>(ResourceIds.progressBar).visibility = View.GONE
                findViewById<TextView>(ResourceIds.submitText).visibility = View.VISIBLE
                setFormEnabled(true)
            }

            LoadState.LOADING -> {
                findViewById<ProgressBar>(ResourceIds.progressBar).visibility = View.VISIBLE
                findViewById<TextView>(ResourceIds.submitText).visibility = View.GONE
                setFormEnabled(false)
            }

            LoadState.DONE -> {
                showSignUpSuccess()
            }

            else -> Unit
        }
    }

    /**
     * Only the Done action submits. Returning false reports the action as not consumed, so the
     * default handling still runs.
     */
    private fun onEditorAction(textView: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitSignUp()
        }
        return false
    }

    override fun initListeners() {
        // Tied to this activity's lifecycle, so updates arrive only while it is started and stop
        // after it is destroyed.
        viewModel.loadState.observe(this) {
            handleLoadState(it)
        }
        viewModel.events.observeActivityEvents(this, this)
    }

    override fun initData(savedInstanceState: Bundle?) {
        findViewById<ImageView>(ResourceIds.backButton).setOnClickListener(this)
        findViewById<RelativeLayout>(ResourceIds.submitButton).setOnClickListener(this)
        findViewById<ConstraintLayout>(ResourceIds.container).setOnClickListener(this)
        // Only the last field submits from the keyboard; the other fields keep their default
        // editor actions.
        findViewById<TextInputEditText>(ResourceIds.confirmPasswordInput).setOnEditorActionListener { textView, actionId, event ->
            onEditorAction(textView, actionId, event)
        }
        findViewById<TextInputEditText>(ResourceIds.displayNameInput).addTextChangedListener(displayNameWatcher)
        findViewById<TextInputEditText>(ResourceIds.userNameInput).addTextChangedListener(emailWatcher)
        findViewById<TextInputEditText>(ResourceIds.passwordInput).addTextChangedListener(passwordWatcher)
        findViewById<TextInputEditText>(ResourceIds.confirmPasswordInput).addTextChangedListener(confirmPasswordWatcher)
    }

    /**
     * Matches on R.id values, while the listeners were attached through ResourceIds, so both must
     * name the same views for a tap to reach its handler.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.image_view_back -> goBack()
            R.id.view_button_submit_sign_up -> submitSignUp()
            R.id.layout_container -> clearCurrentFocus()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_signup
    }

    /**
     * Listeners are detached before super.onDestroy().
     */
    override fun onDestroy() {
        findViewById<TextInputEditText>(ResourceIds.confirmPasswordInput).setOnEditorActionListener(null)
        findViewById<TextInputEditText>(ResourceIds.displayNameInput).removeTextChangedListener(displayNameWatcher)
        findViewById<TextInputEditText>(ResourceIds.userNameInput).removeTextChangedListener(emailWatcher)
        findViewById<TextInputEditText>(ResourceIds.passwordInput).removeTextChangedListener(passwordWatcher)
        findViewById<TextInputEditText>(ResourceIds.confirmPasswordInput).removeTextChangedListener(confirmPasswordWatcher)
        // Hides the keyboard if a field still holds focus as the screen goes away.
        currentFocus?.let { it.hideKeyboard() }
        super.onDestroy()
    }

    /**
     * Only onTextChanged does any work: it clears the display name error as soon as the text
     * changes.
     */
    private class DisplayNameWatcher(private val activity: SignUpActivity) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            activity.findViewById<TextInputLayout>(ResourceIds.displayNameLayout).error = null
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }

    private class PasswordWatcher(private val activity: SignUpActivity) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            activity.findViewById<TextInputLayout>(ResourceIds.passwordLayout).error = null
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }

    private class ConfirmPasswordWatcher(private val activity: SignUpActivity) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            activity.findViewById<TextInputLayout>(ResourceIds.confirmPasswordLayout).error = null
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }

    private class EmailWatcher(private val activity: SignUpActivity) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            activity.findViewById<TextInputLayout>(ResourceIds.userNameLayout).error = null
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }
}
