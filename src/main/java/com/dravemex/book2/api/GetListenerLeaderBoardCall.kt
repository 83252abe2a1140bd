/*
 * Loads the listener leaderboard and wraps the result in a response model, turning exceptions into
 * a model instead of letting them escape. When the HTTP response or the model's status reports
 * failure and the message is blank, the message is filled from the fallback chain below.
 * Exceptions thrown by the request give a model with code 500 and a message chosen by exception
 * type.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.ListenerLeaderBoard
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.SocketTimeoutException

class GetListenerLeaderBoardCall(private val fallbackMessage: String?) {
    class ListenerLeaderBoardTypeToken : TypeToken<BaseResponseModel<List<ListenerLeaderBoard>>>()

    suspend operator fun invoke(): BaseResponseModel<List<ListenerLeaderBoard>> = try {
        /**
         * A null result from getApi() makes the !! throw, and the outer catch converts that into a
         * 500 model.
         */
        val response =
            ApiService.getApi()!!.getListenerLeaderboard()
        /**
         * Retrofit leaves body() null on error codes, so an empty model is used to keep writing
         * status fields.
         */
        val model = response.body() ?: BaseResponseModel()
        /**
         * The transport code is recorded separately from status.code, which only the catch block
         * sets here.
         */
        model.status.httpCodeStatus = response.code()
        if (!response.isSuccessful || !model.status.isSuccessful) {
            // Only null or blank messages are filled; a message already present passes through
            // unchanged.
            if (model.status.message.isNullOrBlank()) {
                val extractedMessage = if (response.errorBody() != null) {
                    // The error stream can be read only once, so its text is captured here before
                    // parsing.
                    val errorJson = response.errorBody()!!.string()
                    val errorModel = try {
                        Gson().fromJson<BaseResponseModel<List<ListenerLeaderBoard>>>(
                            errorJson,
                            ListenerLeaderBoardTypeToken().type
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // A parse failure returns null so that the next source in the chain is
                        // tried.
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
        BaseResponseModel<List<ListenerLeaderBoard>>().apply {
            status.code = 500
            // No connection, unknown host and timeout share one wording; anything else uses its
            // own message or "Connection error" when that is null.
            status.message = when (e) {
                is ConnectException, is UnknownHostException, is SocketTimeoutException -> "Internet connection error!"
                else -> e.message ?: "Connection error"
            }
        }
    }
}
