/*
 * Fetches one page of comments on a book request and returns them in a BaseResponseModel that also
 * reports the HTTP code. Failure covers a non-2xx reply or a payload whose status is unsuccessful.
 * A blank message is then filled from the error JSON, the body, the reason phrase or rawMessage,
 * in that order. Any exception during the call gives a fresh model with code 500.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.CommentModel
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.SocketTimeoutException

/**
 * page and size go straight to the service; no range check is made here.
 */
internal suspend fun getRequestCommentsCall(rawMessage: String?, requestId: String, page: Int, size: Int): BaseResponseModel<List<CommentModel>> = try {
    val response = ApiService.getApi()!!.getRequestComments(requestId, page, size)
    // A non-2xx reply has no parsed body, so an empty model is made to carry the status and
    // message.
    val body = response.body() ?: BaseResponseModel<List<CommentModel>>()
    body.status.httpCodeStatus = response.code()

    if (!response.isSuccessful || !body.status.isSuccessful) {
        if (body.status.message.isNullOrBlank()) {
            // string() consumes the error body, so it is read once; a parse failure only moves on
            // to the next source.
            var message = response.errorBody()?.string()?.let {
                try {
                    // The TypeToken subclass captures List<CommentModel>, so the error JSON parses
                    // into the same shape as a success body.
                    Gson().fromJson<BaseResponseModel<List<CommentModel>>>(it, object : TypeToken<BaseResponseModel<List<CommentModel>>>() {}.type)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }?.status?.message

            if (message.isNullOrBlank()) {
                // For a non-2xx reply body() is null, so this source only helps when HTTP
                // succeeded but the payload failed.
                message = response.body()?.status?.message
            }
            if (message.isNullOrBlank()) {
                message = response.message()
            }
            if (message.isNullOrBlank()) {
                // ApiStub passes null here, so a failure with no other text ends with an empty
                // message, not null.
                message = if (rawMessage.isNullOrBlank()) "" else rawMessage
            }
            // Written only inside this branch, so a message the server already sent is never
            // overwritten.
            body.status.message = message
        }
    }
    body
} catch (e: Exception) {
    e.printStackTrace()
    BaseResponseModel<List<CommentModel>>().apply {
        status.code = 500
        // Connection, DNS and timeout failures share one fixed text; other exceptions show their
        // own message.
        status.message = if (e is ConnectException || e is UnknownHostException || e is SocketTimeoutException) {
            "Internet connection error!"
        } else {
            e.message ?: "Connection error"
        }
    }
}
