/*
 * Records a view of one book through the API and returns a response model instead of throwing
 * exceptions. When either the HTTP response or the model's own status is unsuccessful and no
 * message was supplied, a message is built from the fallback chain below. Exceptions from the
 * request itself become a model with code 500.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.SocketTimeoutException

class BookViewedCall(private val fallbackMessage: String?, private val id: String) {
    class BookViewedResponseTypeToken : TypeToken<BaseResponseModel<String>>()

    /**
     * A null API instance throws NullPointerException here, which the outer catch turns into the
     * 500 model.
     */
    suspend operator fun invoke(): BaseResponseModel<String> = try {
        val response = ApiService.getApi()!!.recordView(id)
        /**
         * Retrofit gives a null body for non-2xx responses, so an empty model stands in and status
         * can still be written.
         */
        val model = response.body() ?: BaseResponseModel()
        model.status.httpCodeStatus = response.code()
        if (!response.isSuccessful || !model.status.isSuccessful) {
            // A message already sent by the server is kept; only null or blank messages are
            // replaced.
            if (model.status.message.isNullOrBlank()) {
                val extractedMessage = if (response.errorBody() != null) {
                    // The error body can be consumed only once, so it is read into a string a
                    // single time.
                    val errorJson = response.errorBody()!!.string()
                    val errorModel = try {
                        Gson().fromJson<BaseResponseModel<String>>(
                            errorJson, BookViewedResponseTypeToken().type
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // Error text that is not valid JSON, such as an HTML page, yields null and
                        // lets the chain fall through.
                        null
                    }
                    errorModel?.status?.message
                } else {
                    null
                }
                // First non-blank of: error body, response body, HTTP message, caller's default
                model.status.message = extractedMessage
                    ?.takeIf { it.isNotBlank() }
                    ?: response.body()?.status?.message
                    ?.takeIf { it.isNotBlank() }
                    ?: response.message()
                    ?.takeIf { it.isNotBlank() }
                    ?: fallbackMessage?.takeIf { it.isNotBlank() }.orEmpty()
            }
        }
        model
    } catch (e: Exception) {
        e.printStackTrace()
        BaseResponseModel<String>().apply {
            status.code = 500
            // Connection, DNS and timeout failures share one generic message; other exceptions
            // keep their own message.
            status.message = when (e) {
                is ConnectException, is UnknownHostException, is SocketTimeoutException -> "Internet connection error!"
                else -> e.message ?: "Connection error"
            }
        }
    }
}
