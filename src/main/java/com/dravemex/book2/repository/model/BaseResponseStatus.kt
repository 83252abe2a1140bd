/*
 * Carries the API result code and message plus the HTTP status, which sits outside the constructor
 * and so outside equals and hashCode.
 */
package com.dravemex.book2.repository.model

data class BaseResponseStatus(
        var code: Int? = 0,
        var message: String? = null,
) {
    var httpCodeStatus: Int = -1

    /**
     * Needs both result code 0 and an HTTP status in 200 to 299; with the default httpCodeStatus
     * of -1 this stays false until a caller sets it.
     */
    val isSuccessful: Boolean get() {
        return code != null && code == 0 && httpCodeStatus in 200..299
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BaseResponseStatus) return false

        if (code != other.code) return false
        if (message != other.message) return false

        return true
    }

    override fun hashCode(): Int {
        var result = code?.hashCode() ?: 0
        result = 31 * result + (message?.hashCode() ?: 0)
        return result
    }
}
