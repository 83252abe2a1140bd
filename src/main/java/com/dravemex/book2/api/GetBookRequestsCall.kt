/*
 * Fetches one page of book requests filtered by a status value and returns a BaseResponseModel in
 * every case instead of throwing. invoke() takes the response body, or a reflectively built empty
 * model when there is none, and copies the HTTP code onto it. On failure it fills a blank message
 * from the chain below. Any exception becomes a fresh model with code 500 and a readable message.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.BookRequestModel
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.SocketTimeoutException

class GetBookRequestsCall(private val fallbackMessage: String?, private val page:Int, private val pageSize:Int, private val status:Int) {
    @Suppress("UNCHECKED_CAST")
    suspend operator fun invoke(): BaseResponseModel<List<BookRequestModel>> {
        return try {
            var resp = ApiService.getApi()!!.getRequests(page, pageSize, status)
            // A null body still yields an object to annotate, so the steps below never see a null
            // payload; this reflective call needs BaseResponseModel to have a no-argument
            // constructor.
            val payload = resp.body() ?: (BaseResponseModel::class.java.newInstance() as BaseResponseModel<List<BookRequestModel>>)
            payload.status.httpCodeStatus = resp.code()
            if (!resp.isSuccessful || !payload.status.isSuccessful) {
                if (payload.status.message.isNullOrBlank()) {
                    val parsedMsg = resp.errorBody()?.string()?.let {
                        try {
                            // A parse failure is logged and becomes null, so a malformed error
                            // body only skips this source.
                            Gson().fromJson<BaseResponseModel<List<BookRequestModel>>>(it, BookRequestListTypeToken().type)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }?.status?.message
                    }
                    // Error body, then response body, then HTTP message, then the caller's message.
                    payload.status.message = parsedMsg.takeIf { !it.isNullOrBlank() }
                        ?: resp.body()?.status?.message.takeIf { !it.isNullOrBlank() }
                        ?: resp.message().takeIf { !it.isNullOrBlank() }
                        ?: fallbackMessage.takeIf { !it.isNullOrBlank() }
                        ?: ""
                }
            }
            payload
        } catch (e: Exception) {
            e.printStackTrace()
            (BaseResponseModel::class.java.newInstance() as BaseResponseModel<List<BookRequestModel>>).apply {
                status.code = 500
                status.message = when (e) {
                    is ConnectException, is UnknownHostException, is SocketTimeoutException -> "Internet connection error!"
                    else -> e.message ?: "Connection error"
                }
            }
        }
    }

    /**
     * Subclassing TypeToken keeps the full generic type, letting Gson build BookRequestModel
     * elements rather than untyped maps.
     */
    class BookRequestListTypeToken : TypeToken<BaseResponseModel<List<BookRequestModel>>>()
}
