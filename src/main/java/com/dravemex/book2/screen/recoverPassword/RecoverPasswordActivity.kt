/*
 * Drives a three-step password recovery screen: enter an email, enter the verification code, then
 * set a new password. RecoverPasswordViewModel owns two LiveData values that this activity only
 * renders: step, which chooses the visible input layout, and loadState, which toggles spinners and
 * enables or disables inputs. Click handlers validate input locally and then call sendCode,
 * verifyCode or createNewPassword on the view model, or set step directly to jump between steps.
 * Observers are registered in initListeners, and a DONE state reached on the last step ends in a
 * success dialog that finishes the activity.
 */
package com.dravemex.book2.screen.recoverPassword

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.textfield.TextInputEditText
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.booklist.BaseActivity
import com.dravemex.book2.common.ext.hideKeyboard
import com.dravemex.book2.common.ext.makeAlertDialog
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.ext.makeVisible
import com.dravemex.book2.common.ext.observeActivityEvents
import com.dravemex.book2.common.constants.RefreshState
import com.dravemex.book2.common.constants.ResetStep
import com.dravemex.book2.util.Analytics as AnalyticsHelper
import com.dravemex.book2.util.InputValidator

class RecoverPasswordActivity : BaseActivity(), View.OnClickListener {

    /**
     * The by viewModels() delegate scopes the view model to this activity, so step and loadState
     * survive configuration changes and are re-rendered by the observers.
     */
    private val viewModel: RecoverPasswordViewModel by viewModels()

    override fun getLayoutId(): Int = R.layout.activity_recover_password

    override fun initListeners() {
        // renderViewState reads viewModel.step.value when each state arrives, so the spinner shown
        // depends on whichever step is current at that moment.
        viewModel.loadState.observe(this) { renderViewState(it) }
        viewModel.step.observe(this) { showStep(it) }
        viewModel.messages.observeActivityEvents(this, this)
    }

    override fun initData(savedInstanceState: Bundle?) {
        findViewById<ImageView>(ResourceIds.image_view_back).setOnClickListener(this)
        findViewById<RelativeLayout>(ResourceIds.view_button_email_submit).setOnClickListener(this)
        findViewById<TextView>(ResourceIds.text_view_have_code).setOnClickListener(this)
        findViewById<RelativeLayout>(ResourceIds.view_button_verification_submit).setOnClickListener(this)
        findViewById<TextView>(ResourceIds.text_view_edit_email).setOnClickListener(this)
        findViewById<RelativeLayout>(ResourceIds.view_button_create_new_pass).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.image_view_back -> onBackPressed()
            R.id.view_button_email_submit -> submitEmail()
            R.id.text_view_have_code -> onHaveCodeClicked()
            R.id.view_button_verification_submit -> submitVerificationCode()
            R.id.text_view_edit_email -> onEditEmailClicked()
            R.id.view_button_create_new_pass -> submitNewPassword()
        }
    }

    /**
     * For LOADING, all inputs are disabled, but only the current step's button label is swapped
     * for its spinner. NONE resets all three buttons and re-enables inputs, whatever the step.
     * DONE changes no views; it only shows the success dialog when step is CREATE_NEW_PASS. On
     * other steps, spinners and disabled inputs stay as they are until a NONE arrives.
     */
    private fun renderViewState(state: RefreshState) {
        val step = viewModel.step.value
        when (state) {
            RefreshState.LOADING -> {
                setInputsEnabled(false)
                when (step) {
                    ResetStep.SEND_EMAIL -> {
                        findViewById<TextView>(ResourceIds.text_view_email_submit).makeGone()
                        findViewById<ProgressBar>(ResourceIds.progress_bar_input_email).makeVisible()
                    }

                    ResetStep.VERIFICATION_CODE -> {
                        findViewById<TextView>(ResourceIds.text_view_verify_code).makeGone()
                        findViewById<ProgressBar>(ResourceIds.progress_bar_input_verify_code).makeVisible()
                    }

                    ResetStep.CREATE_NEW_PASS -> {
                        findViewById<TextView>(ResourceIds.text_view_create_new_pass).makeGone()
                        findViewById<ProgressBar>(ResourceIds.progress_bar_input_create_new_pass).makeVisible()
                    }

                    else -> Unit
                }
            }

            RefreshState.DONE -> {
                if (viewModel.step.value == ResetStep.CREATE_NEW_PASS) {
                    showSuccess()
                }
            }

            RefreshState.NONE -> {
                findViewById<TextView>(ResourceIds.text_view_email_submit).makeVisible()
                findViewById<ProgressBar>(ResourceIds.progress_bar_input_email).makeGone()
                findViewById<TextView>(ResourceIds.text_view_verify_code).makeVisible()
                findViewById<ProgressBar>(ResourceIds.progress_bar_input_verify_code).makeGone()
                findViewById<TextView>(ResourceIds.text_view_create_new_pass).makeVisible()
                findViewById<ProgressBar>(ResourceIds.progress_bar_input_create_new_pass).makeGone()
                setInputsEnabled(true)
            }

            else -> Unit
        }
    }

    /**
     * Exactly one of the three input layouts is visible for each known step.
     */
    private fun showStep(step: ResetStep) {
        when (step) {
            ResetStep.SEND_EMAIL -> {
                findViewById<ConstraintLayout>(ResourceIds.layout_input_email).makeVisible()
                findViewById<ConstraintLayout>(ResourceIds.layout_input_verify).makeGone()
                findViewById<ConstraintLayout>(ResourceIds.layout_input_create_new_pass).makeGone()
                // Returning to the email step clears any typed code, so a code for an earlier
                // email is not submitted again.
                findViewById<TextInputEditText>(ResourceIds.edit_text_verify_code).setText("")
            }

            ResetStep.VERIFICATION_CODE -> {
                findViewById<ConstraintLayout>(ResourceIds.layout_input_email).makeGone()
                findViewById<ConstraintLayout>(ResourceIds.layout_input_verify).makeVisible()
                findViewById<ConstraintLayout>(ResourceIds.layout_input_create_new_pass).makeGone()
            }

            ResetStep.CREATE_NEW_PASS -> {
                findViewById<ConstraintLayout>(ResourceIds.layout_input_email).makeGone()
                findViewById<ConstraintLayout>(ResourceIds.layout_input_verify).makeGone()
                findViewById<ConstraintLayout>(ResourceIds.layout_input_create_new_pass).makeVisible()
            }

            else -> {}
        }
    }

    /**
     * Toggles every control in all three layouts, including hidden ones, so this does not depend
     * on the current step.
     */
    private fun setInputsEnabled(enabled: Boolean) {
        findViewById<TextInputEditText>(ResourceIds.edit_text_email).isEnabled = enabled
        findViewById<TextView>(ResourceIds.text_view_have_code).isEnabled = enabled
        findViewById<RelativeLayout>(ResourceIds.view_button_email_submit).isEnabled = enabled
        findViewById<TextInputEditText>(ResourceIds.edit_text_verify_code).isEnabled = enabled
        findViewById<TextView>(ResourceIds.text_view_edit_email).isEnabled = enabled
        findViewById<RelativeLayout>(ResourceIds.view_button_verification_submit).isEnabled = enabled
        findViewById<TextInputEditText>(ResourceIds.input_edit_text_new_password).isEnabled = enabled
        findViewById<TextInputEditText>(ResourceIds.input_edit_text_new_password_repeat).isEnabled = enabled
        findViewById<RelativeLayout>(ResourceIds.view_button_create_new_pass).isEnabled = enabled
    }

    /** Submit Event **/

    private fun submitEmail() {
        val email = findViewById<TextInputEditText>(ResourceIds.edit_text_email).text.toString()
        // The empty check runs first so the user gets a specific message rather than a validator
        // error.
        if (email.isEmpty()) {
            showMessageAlert(getString(R.string.error_empty_email))
            return
        }
        val errorDes = InputValidator.validateEmail(email)
        // validateEmail's result is a string resource id when non-negative, and any negative value
        // counts as valid.
        if (errorDes >= 0) {
            showAlertFromResource(errorDes)
            return
        }
        // The keyboard is hidden before the request so the loading spinner is not covered.
        findViewById<TextInputEditText>(ResourceIds.edit_text_email).hideKeyboard()
        viewModel.sendCode(email)
    }

    private fun onHaveCodeClicked() {
        // Skips sendCode entirely for users who already hold a code; the step observer then swaps
        // the layouts.
        viewModel.step.value = ResetStep.VERIFICATION_CODE
    }

    /**
     * Only emptiness is checked here; whether the code is valid is left to verifyCode.
     */
    private fun submitVerificationCode() {
        val code = findViewById<TextInputEditText>(ResourceIds.edit_text_verify_code).text.toString()
        if (code.isEmpty()) {
            showMessageAlert(getString(R.string.error_empty_verification_code))
            return
        }
        findViewById<TextInputEditText>(ResourceIds.edit_text_verify_code).hideKeyboard()
        viewModel.verifyCode(code)
    }

    private fun onEditEmailClicked() {
        // Setting step back to SEND_EMAIL also wipes the verification field through showStep.
        viewModel.step.value = ResetStep.SEND_EMAIL
    }

    private fun submitNewPassword() {
        val pass = findViewById<TextInputEditText>(ResourceIds.input_edit_text_new_password).text.toString()
        val passRepeat = findViewById<TextInputEditText>(ResourceIds.input_edit_text_new_password_repeat).text.toString()
        // Unlike the email check, only exactly -1 counts as valid here; any other value, negative
        // or not, is shown as a resource alert.
        val errorDes = InputValidator.validatePassword(pass)
        if (errorDes != -1) {
            showAlertFromResource(errorDes)
            return
        }
        // The match check runs only after the password passes validation. So a weak password that
        // also mismatches reports the validation error first.
        if (pass != passRepeat) {
            showMessageAlert(getString(R.string.error_password_not_match))
            return
        }
        viewModel.createNewPassword(pass)
    }

    /**
     * The dialog cannot be cancelled, so the only way out is the positive button, which logs an
     * event and finishes the activity.
     */
    private fun showSuccess() {
        val builder = makeAlertDialog()
            .setTitle(getString(R.string.label_success))
            .setMessage(getString(R.string.message_recover_password_success))
            .setPositiveButton(getString(R.string.alert_yes)) { _, _ ->
                AnalyticsHelper.log("al_prompt_sync_ok_pr")
                finish()
            }
            .setCancelable(false)
        showDialog(builder)
    }
}
