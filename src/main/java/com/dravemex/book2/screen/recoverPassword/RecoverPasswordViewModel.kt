/*
 * Drives a three-step password recovery: sendCode asks for a code to be sent to an email,
 * verifyCode trades that code for a token, and createNewPassword submits the new password together
 * with the token. Each call runs in viewModelScope and sets loadState to LOADING first. On failure
 * it posts a SHOW_ALERT event carrying the server message. The step LiveData moves the screen
 * forward only after a success.
 */
package com.dravemex.book2.screen.recoverPassword

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dravemex.book2.booklist.MessageViewModel
import com.dravemex.book2.common.constants.RefreshState
import com.dravemex.book2.common.constants.ResetStep
import com.dravemex.book2.dispatcher.command.CommandAction
import com.dravemex.book2.dispatcher.command.BaseCommandEvent as ConsumableEvent
import kotlinx.coroutines.launch

class RecoverPasswordViewModel : MessageViewModel() {
    /**
     * Starts at SEND_EMAIL, becomes VERIFICATION_CODE after sendCode succeeds and CREATE_NEW_PASS
     * after verifyCode succeeds.
     */
    val step: MutableLiveData<ResetStep> = MutableLiveData(ResetStep.SEND_EMAIL)

    /**
     * Set only by a successful verifyCode; createNewPassword asserts it is non-null, so that call
     * must come after verification.
     */
    private var token: String? = null
    private var email: String? = null

    fun createNewPassword(password: String) {
        viewModelScope.launch {
            loadState.value = RefreshState.LOADING
            val result = repository.recoverNewPassword(token!!, password)
            // Success needs both a successful status and non-blank data. DONE is left in place for
            // observers to end the flow, while a failure goes back to NONE.
            if (result.status.isSuccessful && !result.data.isNullOrBlank()) {
                loadState.value = RefreshState.DONE
            } else {
                messages.value = ConsumableEvent(CommandAction.SHOW_ALERT, result.status.message)
                loadState.value = RefreshState.NONE
            }
        }
    }

    fun sendCode(email: String) {
        viewModelScope.launch {
            loadState.value = RefreshState.LOADING
            this@RecoverPasswordViewModel.email = email
            val result = repository.sendRecoverVerificationCode(this@RecoverPasswordViewModel.email!!)
            if (result.status.isSuccessful && !result.data.isNullOrBlank()) {
                step.value = ResetStep.VERIFICATION_CODE
            } else {
                messages.value = ConsumableEvent(CommandAction.SHOW_ALERT, result.status.message)
            }
            // Reset after either branch, so the form can be used again whether or not the step
            // advanced.
            loadState.value = RefreshState.NONE

        }
    }

    fun verifyCode(code: String) {
        viewModelScope.launch {
            loadState.value = RefreshState.LOADING
            val result = repository.recoverVerifyCode(code)
            if (result.status.isSuccessful && !result.data.isNullOrBlank()) {
                // The returned data is kept as the token that authorises the later password
                // change.
                token = result.data
                step.value = ResetStep.CREATE_NEW_PASS
            } else {
                messages.value = ConsumableEvent(CommandAction.SHOW_ALERT, result.status.message)
            }
            loadState.value = RefreshState.NONE
        }
    }

}
