/*
 * Asks the service to delete one book request by id and returns the server's model, with the HTTP
 * code recorded in its status. When the call failed and the server gave no text, the message is
 * the first non-blank of the parsed error body, the body, the HTTP reason phrase and rawMessage.
 * ApiStub calls it with a null rawMessage, so that last step yields an empty string.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.SocketTimeoutException

/**
 * Never throws: any exception, including a null service, comes back as a model with status code
 * 500.
 */
internal suspend fun deleteBookRequestCall(rawMessage: String?, requestId: String): BaseResponseModel<String> = try {
    val response = ApiService.getApi()!!.deleteRequest(requestId)
    val body = response.body() ?: BaseResponseModel<String>()
    // Set before the checks, so the HTTP code reaches the caller on every path except the catch.
    body.status.httpCodeStatus = response.code()

    if (!response.isSuccessful || !body.status.isSuccessful) {
        // A message the server already sent is kept; the fallbacks only fill a blank one.
        if (body.status.message.isNullOrBlank()) {
            // The safe calls chain through: a missing error body, a parse failure or a missing
            // status each give null, which the checks below treat as blank.
            var message = response.errorBody()?.string()?.let {
                try {
                    // The anonymous subclass keeps the generic type that erasure would otherwise
                    // drop.
                    Gson().fromJson<BaseResponseModel<String>>(it, object : TypeToken<BaseResponseModel<String>>() {}.type)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }?.status?.message

            if (message.isNullOrBlank()) {
                // Retrofit's body() is null for a non-2xx reply, so this only helps when HTTP
                // succeeded but the payload status failed.
                message = response.body()?.status?.message
            }
            if (message.isNullOrBlank()) {
                message = response.message()
            }
            if (message.isNullOrBlank()) {
                message = if (rawMessage.isNullOrBlank()) "" else rawMessage
            }
            body.status.message = message
        }
    }
    body
} catch (e: Exception) {
    e.printStackTrace()
    BaseResponseModel<String>().apply {
        status.code = 500
        // The class test also matches subclasses. For example, an unreachable host raises
        // UnknownHostException and gets the fixed text, while other exceptions show their own
        // message.
        status.message = if (e is ConnectException || e is UnknownHostException || e is SocketTimeoutException) {
            "Internet connection error!"
        } else {
            e.message ?: "Connection error"
        }
    }
}
