/*
 * Checks login form input, returning a string resource id for the first failed rule or -1 when the
 * input passes.
 */
package com.dravemex.book2.util

import android.util.Patterns
import com.openfreebooks.audiobooks.R

object InputValidator {

    /**
     * Validate email input
     */
    fun validateEmail(email: String?): Int {
        return when {
            email.isNullOrBlank() -> R.string.error_email_empty
            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> R.string.error_email_format
            else -> -1 // ok
        }
    }

    /**
     * Validate password input
     */
    fun validatePassword(password: String?): Int {
        return when {
            password.isNullOrBlank() -> R.string.error_password_empty
            // Length is checked only after the blank check, so "abcde" fails and "abcdef" passes.
            password.length < 6 -> R.string.error_password_format
            else -> -1
        }
    }
}
