/*
 * Fetches one book request by id and returns a BaseResponseModel instead of throwing. The response
 * body, or an empty model when there is none, gets the HTTP code on its status. A failed call with
 * a blank status message gets a message from the error body, the HTTP message or fallbackMessage.
 * Any exception becomes a fresh model with status code 500.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.BookRequestModel
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.SocketTimeoutException

suspend fun getBookRequestCall(fallbackMessage: String?, requestId: String): BaseResponseModel<BookRequestModel> {
    return try {
        val res = ApiService.getApi()!!.getRequest(requestId)

        try {
            // Class.newInstance needs a no-argument constructor on BaseResponseModel; this empty
            // model is used when the response has no body.
            val result = res.body() ?: BaseResponseModel::class.java.newInstance() as BaseResponseModel<BookRequestModel>
            result.status.httpCodeStatus = res.code()
            // A call counts as failed on a non-success HTTP code or on a status the server marks
            // unsuccessful; a message already present is kept.
            if (!res.isSuccessful || !result.status.isSuccessful) {
                if (result.status.message.isNullOrBlank()) {
                    // Fall back through the error body, the body, the HTTP message and the default text
                    var message = if (res.errorBody() != null) {
                        val err = res.errorBody()!!.string()
                        val tempRes: BaseResponseModel<BookRequestModel>? = try {
                            // An error body that is not valid JSON for this model gives null, so
                            // the chain moves to the next source.
                            Gson().fromJson(err, BookRequestResponseType().type)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        tempRes?.status?.message
                    } else null
                    if (message.isNullOrBlank()) message = res.body()?.status?.message
                    // Example: a 404 with no usable message in its error body and no body falls
                    // through to the HTTP message, such as Not Found.
                    if (message.isNullOrBlank()) message = res.message()
                    // With every other source blank, the message becomes fallbackMessage, or an empty
                    // string when fallbackMessage is blank.
                    if (message.isNullOrBlank()) message = if (fallbackMessage.isNullOrBlank()) "" else fallbackMessage
                    result.status.message = message
                }
            }
            result
        } catch (e: Exception) {
            throw e
        }
    } catch (e: Exception) {
        e.printStackTrace()
        (BaseResponseModel::class.java.newInstance() as BaseResponseModel<BookRequestModel>).also {
            it.status.code = 500
            if (e is ConnectException || e is UnknownHostException || e is SocketTimeoutException) {
                it.status.message = "Internet connection error!"
            } else it.status.message = e.message ?: "Connection error"
        }
    }


}
