/*
 * Sends a book request carrying a title and description and always answers with a
 * BaseResponseModel instead of throwing. The server's model, or an empty one when the body is
 * missing, gets the HTTP code in its status. On an HTTP or payload failure without a message, a
 * message is chosen from several fallbacks. Any exception, a null API included, becomes a model
 * with code 500 and a connection message.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.dravemex.book2.repository.model.BaseResponseModel
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.SocketTimeoutException

/**
 * Never throws for ordinary failures; each outcome, including a null API, returns as a
 * BaseResponseModel carrying a code and message.
 */
@Suppress("UNCHECKED_CAST")
suspend fun requestBook(
    defaultMessage: String?,
    description: String,
    title: String,
): BaseResponseModel<String> {
    return try {
        // The request body is a map with exactly two keys, description and title.
        val body = HashMap<String, Any>()
        body["description"] = description
        body["title"] = title
        val response = ApiService.getApi()!!.createRequest(body)
        // With no body, the no-arg constructor supplies a model so status can still be set.
        val base = (response.body() ?: BaseResponseModel::class.java.newInstance() as BaseResponseModel<String>)
        base.status.httpCodeStatus = response.code()
        // Either failure signal starts the fallback. When both report success, the status message
        // is left as the server sent it.
        if (!response.isSuccessful || !base.status.isSuccessful) {
            // The fallbacks run only when the server gave no message of its own.
            if (base.status.message.isNullOrBlank()) {
                // Falls back through the error body, the response body, the HTTP message and the default message
                var errorMsg = response.errorBody()?.let {
                    // Reading consumes the error body, so it is read once.
                    val errorJson = response.errorBody()!!.string()
                    val statusBase: BaseResponseModel<String>? =
                        try {
                            // The target type comes from the type property of
                            // RequestBookResponseType.
                            Gson().fromJson(
                                errorJson,
                                RequestBookResponseType().type
                            )
                        } catch (ex: Exception) {
                            // Unparseable error JSON is not fatal; the next fallback is tried.
                            ex.printStackTrace()
                            null
                        }
                    statusBase?.status?.message
                }
                if (errorMsg.isNullOrBlank()) errorMsg = response.body()?.status?.message
                if (errorMsg.isNullOrBlank()) errorMsg = response.message()
                // After this step the message is never null: a blank defaultMessage still yields
                // an empty string.
                if (errorMsg.isNullOrBlank()) errorMsg = if (defaultMessage.isNullOrBlank()) "" else defaultMessage
                base.status.message = errorMsg
            }
        }
        base
    } catch (ex: Exception) {
        ex.printStackTrace()
        val base = BaseResponseModel::class.java.newInstance() as BaseResponseModel<String>
        // 500 marks a local failure; httpCodeStatus is left as built.
        base.status.code = 500
        // These three network exceptions share the exact text that isInternetError in StringExt
        // checks for. Other exceptions pass their own message through.
        if (ex is ConnectException || ex is UnknownHostException || ex is SocketTimeoutException) {
            base.status.message = "Internet connection error!"
        } else {
            base.status.message = ex.message ?: "Connection error"
        }
        base
    }
}
