/*
 * Loads one page of teasing reviews for a book and turns every outcome into a
 * BaseResponseModel<List<Review>> instead of an Exception. The book id, page and pageSize go
 * straight to getTeasingReviews without checks, so range rules rest with the server. A reply that
 * is non-2xx or flagged unsuccessful by its own status keeps its body and gets a message if it has
 * none. Exceptions yield a fresh model with code 500.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.Review
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.SocketTimeoutException

class TeasingReviewListCall constructor(
    private val defaultMessage: String?,
    private val bookId: String,
    private val page: Int,
    private val pageSize: Int
) {
    suspend operator fun invoke(): BaseResponseModel<List<Review>> {
        return try {
            val response = ApiService.getApi()!!
                .getTeasingReviews(bookId, page, pageSize)
            // A null body, as on many error replies, becomes an empty model made by reflection so
            // the status writes below have a target.
            val user = if (response.body() == null)
                BaseResponseModel::class.java.newInstance() as BaseResponseModel<List<Review>>
            else
                response.body()!!
            user.status.httpCodeStatus = response.code()
            // Either signal marks failure: for example a 200 whose status reports failure is
            // handled the same as a 500.
            if (!response.isSuccessful || !user.status.isSuccessful) {
                if (user.status.message.isNullOrBlank()) {
                    // Fallback order: error body, response body, HTTP message, default message
                    var msg = response.errorBody()?.let {
                        // The error body stream can be consumed only once, so its text is captured
                        // before parsing; a parse exception is logged and yields "".
                        val errorJson = it.string()
                        try {
                            Gson().fromJson<BaseResponseModel<List<Review>>>(
                                errorJson,
                                ReviewListResponseType().type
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
                        // response.message() is the HTTP reason phrase, which can be empty, in
                        // which case defaultMessage or finally "" is used.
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
            val userResp = BaseResponseModel::class.java.newInstance() as BaseResponseModel<List<Review>>
            userResp.status.code = 500
            // Network-level failures get one fixed text; anything else reports its own message, or
            // "Connection error" when that is null.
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
