/*
 * Three reset steps, whose ordinals follow the order SEND_EMAIL, VERIFICATION_CODE,
 * CREATE_NEW_PASS.
 */
package com.dravemex.book2.common.constants

enum class ResetStep {
    SEND_EMAIL, VERIFICATION_CODE, CREATE_NEW_PASS
}
