/*
 * Loads one page of reviews for a book, given the page number and page size, and always returns a
 * BaseResponseModel instead of throwing. Successful bodies pass through with the HTTP code
 * attached. For failed calls without a server message, one is derived from the error body, the
 * HTTP reason phrase or the caller's default. Exceptions become a local response with status code
 * 500.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.Review
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.SocketTimeoutException

class ReviewListCall(
    private val defaultMessage: String?,
    private val bookId: String,
    private val page: Int,
    private val pageSize: Int,
) {
    suspend fun invoke(): BaseResponseModel<List<Review>> {
        try {
            val response = ApiService.getApi()!!.getReviews(bookId, page, pageSize)
            // With no parsed body a new model is used, so the list payload stays at the model's
            // default while the status is still filled in.
            val baseResponse = response.body() ?: BaseResponseModel()
            baseResponse.status.httpCodeStatus = response.code()
            if (!response.isSuccessful || !baseResponse.status.isSuccessful) {
                if (baseResponse.status.message.isNullOrBlank()) {
                    // Sources are tried in order and the first non-blank one wins. For example, a
                    // 503 with unparseable error JSON and the reason phrase "Service Unavailable"
                    // ends with that phrase. The result is empty only when every source, including
                    // defaultMessage, is blank.
                    val errorMessage =
                        response.errorBody()?.string()?.let {
                            try {
                                Gson().fromJson<BaseResponseModel<List<Review>>>(it, ReviewListTypeToken().type)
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
            val response = BaseResponseModel<List<Review>>()
            // Code 500 here marks a local failure, since no HTTP response exists to supply
            // httpCodeStatus.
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
}
