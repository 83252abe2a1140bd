/*
 * Fetches the books a given user has listened to and returns a BaseResponseModel instead of
 * throwing an Exception. A reply counts as failed when its HTTP code is outside 2xx or its own
 * status says it failed. A failed reply keeps whatever body arrived, and gets a message from a
 * fallback chain if the server sent none. Any exception becomes a separate model with status code
 * 500 and a connection message.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.Book
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.SocketTimeoutException

class BookListenedCall constructor(
    private val defaultMessage: String?,
    private val userId: String
) {
    suspend operator fun invoke(): BaseResponseModel<List<Book>> {
        return try {
            val response = ApiService.getApi()!!
                .getListenedBooks(userId)
            // An empty body is replaced by a model built through reflection, so BaseResponseModel
            // needs an accessible no-arg constructor for this path and for the catch branch.
            val user = if (response.body() == null)
                BaseResponseModel::class.java.newInstance() as BaseResponseModel<List<Book>>
            else
                response.body()!!
            // The transport code goes into httpCodeStatus, kept apart from status.code, which only
            // the catch branch sets here.
            user.status.httpCodeStatus = response.code()
            if (!response.isSuccessful || !user.status.isSuccessful) {
                // A message already supplied by the server always wins; the chain below only fills
                // a blank one.
                if (user.status.message.isNullOrBlank()) {
                    // Fallback order: error body, response body, HTTP message, default message
                    var msg = response.errorBody()?.let {
                        // string() drains the error body, so it is read once here; JSON that Gson
                        // cannot parse leaves an empty message and falls through.
                        val errorJson = it.string()
                        try {
                            Gson().fromJson<BaseResponseModel<List<Book>>>(
                                errorJson,
                                BookListenedTypeToken().type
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
                        // Example: a 404 with no status message in its error body and reason
                        // phrase "Not Found" ends with message "Not Found"; an empty phrase moves
                        // on to defaultMessage.
                        msg = response.message()
                    }
                    if (msg.isNullOrBlank()) {
                        msg = if (defaultMessage.isNullOrBlank()) "" else defaultMessage
                    }
                    user.status.message = msg
                }
            }
            user
        } catch (e: Exception) {
            e.printStackTrace()
            val userResp = BaseResponseModel::class.java.newInstance() as BaseResponseModel<List<Book>>
            userResp.status.code = 500
            // Connection, DNS and timeout failures share one fixed text; other exceptions,
            // including the NullPointerException from a null getApi(), use their own message or a
            // generic one.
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
