/*
 * Wraps an API response as a status plus an optional typed payload, defaulting to an empty status
 * and null data.
 */
package com.dravemex.book2.repository.model

data class BaseResponseModel<T>(
        var status: BaseResponseStatus = BaseResponseStatus(),
        var data: T? = null,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The star projection lets models of any payload type be compared, so only the actual
        // status and data values decide equality.
        if (other !is BaseResponseModel<*>) return false

        if (status != other.status) return false
        if (data != other.data) return false

        return true
    }

    override fun hashCode(): Int {
        var result = status.hashCode()
        result = 31 * result + (data?.hashCode() ?: 0)
        return result
    }
}
