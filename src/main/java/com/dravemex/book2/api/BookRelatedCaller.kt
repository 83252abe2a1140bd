/*
 * Fetches one page of books related to a given book, reporting failures inside the returned
 * envelope instead of throwing them. Each invocation sends one request built from the constructor
 * values. A received response passes through processResponse, which records the HTTP code and
 * fills in a missing error message. An exception goes to handleError, which builds a fresh
 * envelope with code 500.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.Book
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.SocketTimeoutException
import retrofit2.Response

/**
 * BookRelatedCaller — single-responsibility class for getRelatedBooks.
 */
class BookRelatedCaller(
    private val fallbackMessage: String?,
    private val bookId: String,
    private val flag: Boolean,
    private val page: Int,
    private val pageSize: Int
) {

    suspend operator fun invoke(): BaseResponseModel<List<Book>> {
        return try {
            // A null api instance throws here and is handled by the catch below like any network
            // failure.
            val response = ApiService.getApi()!!.getRelatedBooks(bookId, flag, page, pageSize)
            processResponse(response)
        } catch (e: Exception) {
            handleError(e)
        }
    }

    private fun processResponse(response: Response<BaseResponseModel<List<Book>>>): BaseResponseModel<List<Book>> {
        // Error responses carry no parsed body, so an empty envelope is made by reflection, which
        // needs a no-arg constructor.
        val baseModel = response.body() ?: (BaseResponseModel::class.java.newInstance() as BaseResponseModel<List<Book>>)
        baseModel.status.httpCodeStatus = response.code()

        // The call counts as failed when the HTTP code is outside 200–299 or when the envelope's
        // own status reports failure.
        if (!response.isSuccessful || !baseModel.status.isSuccessful) {
            if (baseModel.status.message.isNullOrBlank()) {
                // Fall back through the error body, the response body, the HTTP message and the caller's message
                var message: String? = response.errorBody()?.string()?.let {
                    try {
                        Gson().fromJson<BaseResponseModel<List<Book>>>(it, BookRelatedTypeToken().type)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                }?.status?.message
                if (message.isNullOrBlank()) {
                    message = response.body()?.status?.message
                }
                if (message.isNullOrBlank()) {
                    message = response.message()
                }

                // Example: a 404 with an empty error body parses to null, so the message falls to
                // the HTTP reason such as "Not Found". Only if that is blank too does
                // fallbackMessage apply, or else "".
                baseModel.status.message = if (message.isNullOrBlank()) {
                    if (fallbackMessage.isNullOrBlank()) "" else fallbackMessage
                } else {
                    message
                }
            }
        }

        return baseModel
    }

    private fun handleError(e: Exception): BaseResponseModel<List<Book>> {
        e.printStackTrace()
        val baseModel = BaseResponseModel::class.java.newInstance() as BaseResponseModel<List<Book>>
        baseModel.status.code = 500
        baseModel.status.message = if (e is ConnectException || e is UnknownHostException || e is SocketTimeoutException) {
            "Internet connection error!"
        } else {
            e.message ?: "Connection error"
        }
        return baseModel
    }
}
