/*
 * Fetches the homepage items and returns a response model in every exception case rather than
 * throwing. A failed outcome, from either the HTTP layer or the model's status, gets a message
 * only if the server gave none. The first usable source in the chain below wins, and an exception
 * from the request produces a model with code 500.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.HomeItem
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.SocketTimeoutException

class GetHomepageCall(private val fallbackMessage: String?) {
    class HomeItemsResponseType : TypeToken<BaseResponseModel<List<HomeItem>>>()

    suspend operator fun invoke(): BaseResponseModel<List<HomeItem>> = try {
        /**
         * If getApi() returns null, the !! throws and the outer catch returns a 500 model carrying
         * that exception's message.
         */
        val response = ApiService.getApi()!!.getHomepage()
        /**
         * Non-2xx responses carry no parsed body, so an empty model is created to hold the status.
         */
        val model = response.body() ?: BaseResponseModel()
        /**
         * The HTTP code, for example 404, is stored on the model even when the body was absent.
         */
        model.status.httpCodeStatus = response.code()
        if (!response.isSuccessful || !model.status.isSuccessful) {
            // Server-supplied messages are never overwritten.
            if (model.status.message.isNullOrBlank()) {
                val extractedMessage = if (response.errorBody() != null) {
                    // string() consumes the error stream, so it is read once and parsed from the
                    // copy.
                    val errorJson = response.errorBody()!!.string()
                    val errorModel = try {
                        Gson().fromJson<BaseResponseModel<List<HomeItem>>>(
                            errorJson, HomeItemsResponseType().type
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // Unparseable error JSON gives null, moving the chain on to the next
                        // source.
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
        // httpCodeStatus stays unset here because no HTTP response exists.
        BaseResponseModel<List<HomeItem>>().apply {
            status.code = 500
            // For example, a SocketTimeoutException maps to the internet-connection message, while
            // an IllegalStateException with a null message becomes "Connection error".
            status.message = when (e) {
                is ConnectException, is UnknownHostException, is SocketTimeoutException -> "Internet connection error!"
                else -> e.message ?: "Connection error"
            }
        }
    }
}
