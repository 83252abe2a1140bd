/*
 * Deletes one review of a book through the service and hands back the result as a model, never as
 * an exception. Failure means either a non-2xx code or a payload status that is not successful.
 * Only then, and only when the message is blank, is text taken from the error JSON, the body, the
 * reason phrase or rawMessage, in that order. Exceptions become a new model with code 500.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.SocketTimeoutException

/**
 * Both ids are passed to the service as given; every failure is returned, never thrown.
 */
internal suspend fun deleteReviewBookCall(rawMessage: String?, bookId: String, reviewId: String): BaseResponseModel<String> = try {
    // The ids go to the service in this order, bookId then reviewId; an empty id is not rejected
    // here.
    val response = ApiService.getApi()!!.deleteReview(bookId, reviewId)
    val body = response.body() ?: BaseResponseModel<String>()
    // Kept alongside the payload status so callers can check either code.
    body.status.httpCodeStatus = response.code()

    if (!response.isSuccessful || !body.status.isSuccessful) {
        if (body.status.message.isNullOrBlank()) {
            // An unparsable error body yields null here and the next fallback is tried.
            var message = response.errorBody()?.string()?.let {
                try {
                    Gson().fromJson<BaseResponseModel<String>>(it, object : TypeToken<BaseResponseModel<String>>() {}.type)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }?.status?.message

            if (message.isNullOrBlank()) {
                // For a non-2xx reply this is null, so it only applies when HTTP succeeded but the
                // payload reported failure.
                message = response.body()?.status?.message
            }
            if (message.isNullOrBlank()) {
                // The HTTP reason phrase. An empty phrase, as HTTP/2 replies have, falls through
                // to rawMessage.
                message = response.message()
            }
            if (message.isNullOrBlank()) {
                // Last resort; a blank rawMessage leaves the message empty.
                message = if (rawMessage.isNullOrBlank()) "" else rawMessage
            }
            body.status.message = message
        }
    }
    body
} catch (e: Exception) {
    e.printStackTrace()
    BaseResponseModel<String>().apply {
        status.code = 500
        status.message = if (e is ConnectException || e is UnknownHostException || e is SocketTimeoutException) {
            "Internet connection error!"
        } else {
            // An exception with no message gets "Connection error".
            e.message ?: "Connection error"
        }
    }
}
