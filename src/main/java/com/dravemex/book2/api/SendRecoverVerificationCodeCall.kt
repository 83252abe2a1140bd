/*
 * Asks the API to send a recovery email to the given address and reports every outcome as a
 * BaseResponseModel rather than an exception. The response model receives the HTTP code, and a
 * failure without a server message gets one from a chain of fallbacks. Any exception becomes a
 * model with code 500 and a connection message.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.SocketTimeoutException

internal suspend fun sendRecoverVerificationCodeCall(rawMessage: String?, email: String): BaseResponseModel<String> = try {
    // The request body is a map holding only the email key.
    val body = HashMap<String, Any>()
    body["email"] = email
    val response = ApiService.getApi()!!.sendRecoveryEmail(body)
    // Named result because body already holds the request map here.
    val result = response.body() ?: BaseResponseModel<String>()
    // Copied for every received response, success included, so callers can read the raw HTTP code.
    result.status.httpCodeStatus = response.code()

    // An HTTP failure or a failure flag inside the payload both start the message fallback.
    if (!response.isSuccessful || !result.status.isSuccessful) {
        if (result.status.message.isNullOrBlank()) {
            // The error body is read once here. Invalid JSON is logged, gives null, and the next
            // source is tried.
            var message = response.errorBody()?.string()?.let {
                try {
                    Gson().fromJson<BaseResponseModel<String>>(it, object : TypeToken<BaseResponseModel<String>>() {}.type)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }?.status?.message

            // Order: error body, then success body, then HTTP reason phrase, then rawMessage.
            if (message.isNullOrBlank()) {
                message = response.body()?.status?.message
            }
            if (message.isNullOrBlank()) {
                message = response.message()
            }
            if (message.isNullOrBlank()) {
                // A blank rawMessage leaves the message as an empty string.
                message = if (rawMessage.isNullOrBlank()) "" else rawMessage
            }
            result.status.message = message
        }
    }
    result
} catch (e: Exception) {
    // Printed, then returned as a status rather than rethrown.
    e.printStackTrace()
    BaseResponseModel<String>().apply {
        status.code = 500
        // Connect, unknown-host and timeout failures get the fixed text that isInternetError
        // recognizes.
        status.message = if (e is ConnectException || e is UnknownHostException || e is SocketTimeoutException) {
            "Internet connection error!"
        } else {
            e.message ?: "Connection error"
        }
    }
}
