/*
 * Registers a user by sending a name, processed credentials and optional avatar and provider
 * fields to the sign-up endpoint. It returns a BaseResponseModel with a String payload. The
 * response is handled like the other calls: the HTTP code is copied onto the status, and a missing
 * failure message is filled from the error body, the reason phrase or defaultMessage. Any
 * exception, including one raised while building the body, becomes a local response with code 500.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dravemex.book2.common.nativeUtils.NativeUtils
import com.dravemex.book2.repository.model.BaseResponseModel
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.SocketTimeoutException

class SignupCall(
    private val defaultMessage: String?,
    private val name: String,
    private val username: String,
    private val password: String,
    private val avatar: String?,
    private val authProvider: String?,
) {
    suspend operator fun invoke(): BaseResponseModel<String> {
        try {
            // Username and password go through NativeUtils.getAppData before sending, while the
            // name is sent unchanged.
            val body =
                hashMapOf(
                    "n" to name,
                    "u" to NativeUtils.getInstance()!!.getAppData(username),
                    "p" to NativeUtils.getInstance()!!.getAppData(password),
                )
            // Optional fields are added only when non-null, so absent values are left out of the
            // request instead of being sent as nulls.
            if (null != avatar) {
                body["avatar"] = avatar
            }
            if (null != authProvider) {
                body["provider"] = authProvider
            }
            val response = ApiService.getApi()!!.signUp(body)
            val baseResponse = response.body() ?: BaseResponseModel()
            baseResponse.status.httpCodeStatus = response.code()
            // A server-provided message on a failed response takes priority; the fallback chain
            // runs only when that message is null or blank.
            if (!response.isSuccessful || !baseResponse.status.isSuccessful) {
                if (baseResponse.status.message.isNullOrBlank()) {
                    val errorMessage =
                        response.errorBody()?.string()?.let {
                            try {
                                // SignupResponseType carries the generic type, because Gson cannot
                                // recover BaseResponseModel<String> from a plain class reference.
                                Gson().fromJson<BaseResponseModel<String>>(
                                    it,
                                    SignupResponseType().type,
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                                null
                            }
                        }?.status?.message?.takeIf { it.isNotBlank() }
                            ?: response.body()?.status?.message?.takeIf { it.isNotBlank() }
                            ?: response.message().takeIf { it.isNotBlank() }
                            ?: defaultMessage.takeIf { !it.isNullOrBlank() }
                            ?: ""
                    baseResponse.status.message = errorMessage
                }
            }
            return baseResponse
        } catch (e: Exception) {
            e.printStackTrace()
            val response = BaseResponseModel<String>()
            // The message depends on the exception type: connection, unknown-host and timeout
            // errors share one fixed text, and anything else uses the exception's message or a
            // generic fallback.
            response.status.code = 500
            when (e) {
                is ConnectException, is UnknownHostException, is SocketTimeoutException -> {
                    response.status.message = "Internet connection error!"
                }
                else -> {
                    response.status.message = e.message ?: "Connection error"
                }
            }
            return response
        }
    }

    class SignupResponseType : TypeToken<BaseResponseModel<String>>()
}
