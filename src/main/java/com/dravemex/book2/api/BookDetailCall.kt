/*
 * Fetches one book by id through the shared API client and returns a BaseResponseModel instead of
 * throwing. The HTTP code is copied onto the status. On failure, a blank status message is filled
 * from the best available source. Any exception is turned into a local response with code 500.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.Book
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.SocketTimeoutException

class BookDetailCall(
    private val defaultMessage: String?,
    private val bookId: String,
) {
    suspend fun invoke(): BaseResponseModel<Book> {
        try {
            val response= ApiService.getApi()!!.getBook(bookId)
            // Error responses usually have no parsed body, so a freshly built model stands in and
            // the status fields can still be set.
            val baseResponse = response.body() ?: BaseResponseModel()
            baseResponse.status.httpCodeStatus = response.code()
            // A call counts as failed on a non-2xx HTTP code or when the body's own status reports
            // failure; a message the server already supplied is kept.
            if (!response.isSuccessful || !baseResponse.status.isSuccessful) {
                if (baseResponse.status.message.isNullOrBlank()) {
                    val errorMessage = response.errorBody()?.string()?.let {
                        try {
                            Gson().fromJson<BaseResponseModel<Book>>(it, BookDetailResponseType().type)
                        } catch (e: Exception) {
                            // Unparseable error JSON is logged and yields null, so the chain falls
                            // through to the next message source.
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
            val response = BaseResponseModel<Book>()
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

    class BookDetailResponseType : TypeToken<BaseResponseModel<Book>>()
}
