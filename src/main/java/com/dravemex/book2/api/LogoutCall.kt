/*
 * Asks the server to log out and reports the outcome as a BaseResponseModel<String> without
 * throwing. The HTTP code is copied onto the body or onto an empty model. A failed call with a
 * blank message gets one from the chain below, and any exception yields code 500.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.SocketTimeoutException

class LogoutCall(private val fallbackMessage: String?) {
    @Suppress("UNCHECKED_CAST")
    suspend operator fun invoke(): BaseResponseModel<String> {
        return try {
            val resp = ApiService.getApi()!!.logout()
            val payload = resp.body() ?: (BaseResponseModel::class.java.newInstance() as BaseResponseModel<String>)
            // This is stored on success as well as failure, so every model from this path carries
            // the HTTP status; the catch branch sets code instead.
            payload.status.httpCodeStatus = resp.code()
            if (!resp.isSuccessful || !payload.status.isSuccessful) {
                // A message the server already sent is kept, and only a null or blank one is
                // replaced. For example, if the message is blank and the error body cannot be
                // parsed, the result is the HTTP reason phrase when it is non-blank, else
                // fallbackMessage, else an empty string.
                if (payload.status.message.isNullOrBlank()) {
                    val parsedMsg = resp.errorBody()?.string()?.let {
                        try {
                            Gson().fromJson<BaseResponseModel<String>>(it, LogoutResponseTypeToken().type)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }?.status?.message
                    }
                    // Error body, then response body, then HTTP message, then the caller's message.
                    payload.status.message = parsedMsg.takeIf { !it.isNullOrBlank() }
                        ?: resp.body()?.status?.message.takeIf { !it.isNullOrBlank() }
                        ?: resp.message().takeIf { !it.isNullOrBlank() }
                        ?: fallbackMessage.takeIf { !it.isNullOrBlank() }
                        ?: ""
                }
            }
            payload
        } catch (e: Exception) {
            e.printStackTrace()
            (BaseResponseModel::class.java.newInstance() as BaseResponseModel<String>).apply {
                status.code = 500
                // ConnectException, UnknownHostException and SocketTimeoutException share one network
                // message. Any other exception shows its own message, or "Connection error" when
                // it has none.
                status.message = when (e) {
                    is ConnectException, is UnknownHostException, is SocketTimeoutException -> "Internet connection error!"
                    else -> e.message ?: "Connection error"
                }
            }
        }
    }

    /**
     * Keeps the generic argument String visible to Gson at runtime when it parses the error body.
     */
    class LogoutResponseTypeToken : TypeToken<BaseResponseModel<String>>()
}
