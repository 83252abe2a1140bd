/*
 * Sends a new display name to the server and returns the server's User result, or the failure
 * details, in a BaseResponseModel<User>. The request body is built first. The rest follows the
 * shared pattern: copy the HTTP code, fill a blank failure message from a chain of sources, and
 * map exceptions to code 500.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.User
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.SocketTimeoutException

class UpdateDisplayNameCall(private val fallbackMessage: String?, private val displayName: String) {
    @Suppress("UNCHECKED_CAST")
    suspend operator fun invoke(): BaseResponseModel<User> {
        return try {
            // The map holds one entry keyed "display_name"; displayName goes in as given, with no
            // trimming or empty check here.
            val body = HashMap<String, Any>().apply {
                put("display_name", displayName)
            }
            val resp = ApiService.getApi()!!.updateName(body)
            val payload = resp.body() ?: (BaseResponseModel::class.java.newInstance() as BaseResponseModel<User>)
            payload.status.httpCodeStatus = resp.code()
            if (!resp.isSuccessful || !payload.status.isSuccessful) {
                if (payload.status.message.isNullOrBlank()) {
                    // The error body is read as text and parsed with the same model type as a
                    // success, and only its status message is used.
                    val parsedMsg = resp.errorBody()?.string()?.let {
                        try {
                            Gson().fromJson<BaseResponseModel<User>>(it, UserResponseType().type)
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
            (BaseResponseModel::class.java.newInstance() as BaseResponseModel<User>).apply {
                // Code 500 is set here because no response exists. Within this model, a network
                // failure differs from other errors only by its message text.
                status.code = 500
                status.message = when (e) {
                    is ConnectException, is UnknownHostException, is SocketTimeoutException -> "Internet connection error!"
                    else -> e.message ?: "Connection error"
                }
            }
        }
    }

    class UserResponseType : TypeToken<BaseResponseModel<User>>()
}
