/*
 * Fetches a user's profile by id and always answers with a BaseResponseModel<User> instead of
 * throwing an Exception. The HTTP code is copied into the status, and failure is judged by both
 * the HTTP result and the body's own status flag. When a failed reply carries no message, one is
 * taken from the parsed error body, then the reason phrase, then defaultMessage. Exceptions
 * produce a separate model with code 500 and a network or generic message.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.User
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.SocketTimeoutException

class UserProfileCall constructor(
    private val defaultMessage: String?,
    private val userId: String
) {
    suspend operator fun invoke(): BaseResponseModel<User> {
        return try {
            val response = ApiService.getApi()!!
                .getUserProfile(userId)
            // The reflective no-arg construction here and in the catch branch fails with an
            // exception if BaseResponseModel lacks that constructor; inside try that exception is
            // caught, but inside catch it is not.
            val user = if (response.body() == null)
                BaseResponseModel::class.java.newInstance() as BaseResponseModel<User>
            else
                response.body()!!
            user.status.httpCodeStatus = response.code()
            if (!response.isSuccessful || !user.status.isSuccessful) {
                // The server's own message is never overwritten; the fallbacks run only when it is
                // null or blank.
                if (user.status.message.isNullOrBlank()) {
                    // Fallback order: error body, response body, HTTP message, default message
                    var msg = response.errorBody()?.let {
                        // string() reads the whole error body once; later reads of it would find
                        // nothing.
                        val errorJson = it.string()
                        try {
                            Gson().fromJson<BaseResponseModel<User>>(
                                errorJson,
                                UserProfileTypeToken().type
                            )?.status?.message ?: ""
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            ""
                        }
                    } ?: ""
                    if (msg.isNullOrBlank()) {
                        msg = response.body()?.status?.message ?: ""
                    }
                    if (msg.isNullOrBlank()) {
                        msg = response.message()
                    }
                    if (msg.isNullOrBlank()) {
                        // A blank defaultMessage leaves the message as "", so callers may get a
                        // failed status with an empty text.
                        msg = if (defaultMessage.isNullOrBlank()) "" else defaultMessage
                    }
                    user.status.message = msg
                }
            }
            user
        } catch (e: Exception) {
            e.printStackTrace()
            val userResp = BaseResponseModel::class.java.newInstance() as BaseResponseModel<User>
            userResp.status.code = 500
            // ConnectException, UnknownHostException and SocketTimeoutException map to one fixed
            // text; other exceptions use their message or "Connection error".
            when (e) {
                is ConnectException,
                is UnknownHostException,
                is SocketTimeoutException -> {
                    userResp.status.message = "Internet connection error!"
                }
                else -> {
                    userResp.status.message = e.message ?: "Connection error"
                }
            }
            userResp
        }
    }
}
