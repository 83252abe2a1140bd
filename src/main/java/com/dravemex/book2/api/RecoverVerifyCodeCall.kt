/*
 * Checks a password-recovery code with the service and returns the reply as a non-null
 * BaseResponseModel carrying the HTTP code. Success is judged both by the HTTP code and by the
 * payload status, and if either fails with no message returned, the fallback chain supplies one.
 * Thrown exceptions, including a null service, become a model with code 500 instead of
 * propagating.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel
import retrofit2.Response
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.SocketTimeoutException

object RecoverVerifyCodeCall {
    suspend operator fun invoke(
        fallbackMessage: String?,
        code: String
    ): BaseResponseModel<String> {
        return try {
            // Only the code is sent; this step carries no password.
            val data = HashMap<String, Any>()
            // When the request had no code, ApiStub passes an empty string. It is sent as is, and
            // any rejection comes back from the server.
            data["code"] = code

            val response: Response<BaseResponseModel<String>> =
                ApiService.getApi()!!.verifyRecovery(data)

            // An empty model replaces a null body, so the status can always be written.
            val body = (if (response.body() == null) BaseResponseModel() else response.body()!!)
            // Set before the failure checks, so every reply path, successful or not, carries the
            // HTTP code.
            body.status.httpCodeStatus = response.code()
            // A message is filled in only when the call failed and none came back.
            if (!response.isSuccessful || !body.status.isSuccessful) {
                if (body.status.message.isNullOrBlank()) {
                    // Stays null when there is no error body or it fails to parse, and the chain
                    // then moves to the next source.
                    var errorModel: BaseResponseModel<String>? = null
                    if (response.errorBody() != null) {
                        // The error body is a one-shot stream, so it is read a single time.
                        val errorJson = response.errorBody()!!.string()
                        try {
                            val collectionType =
                                object : TypeToken<BaseResponseModel<String>>() {}.type
                            // Malformed JSON throws here and is caught below.
                            errorModel = Gson().fromJson(
                                errorJson,
                                collectionType
                            )
                        } catch (e: Exception) {
                            // A failed parse is logged, and the message chain continues.
                            e.printStackTrace()
                        }
                    }
                    // Take the first non-blank message: error body, response body, HTTP message, fallback.
                    var message = errorModel?.status?.message
                    if (message.isNullOrBlank()) message = response.body()?.status?.message
                    // An empty reason phrase, as HTTP/2 replies have, moves on to fallbackMessage.
                    if (message.isNullOrBlank()) message = response.message()
                    if (message.isNullOrBlank()) message = if (fallbackMessage.isNullOrBlank()) "" else fallbackMessage
                    // For example, a 422 with no parsable error body, an empty reason phrase and a
                    // null fallbackMessage ends with an empty message.
                    body.status.message = message
                }
            }
            body
        } catch (e: Exception) {
            e.printStackTrace()
            BaseResponseModel<String>().apply {
                // Thrown exceptions become a code 500 model, and the network classes share one
                // message.
                status.code = 500
                // The class test also matches subclasses, so any timeout, refused connection or
                // unknown host gets the same text.
                status.message = if (e is ConnectException || e is UnknownHostException || e is SocketTimeoutException) {
                    "Internet connection error!"
                } else {
                    e.message ?: "Connection error"
                }
            }
        }
    }
}
