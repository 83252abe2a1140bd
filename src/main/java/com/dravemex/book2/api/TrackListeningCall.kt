/*
 * Sends the current listening position of a book to updateBookmark and returns the server reply as
 * a BaseResponseModel<String>. The position, audio index and timestamp are packed into a map that
 * becomes the request body, and the book id goes separately. The rest mirrors the other call
 * classes: the HTTP code is recorded, a failed reply without a message gets one from error body,
 * body, reason phrase or defaultMessage, and any exception becomes a model with code 500.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.dravemex.book2.repository.model.BaseResponseModel
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.SocketTimeoutException

class TrackListeningCall constructor(
    private val defaultMessage: String?,
    private val currentPos: Long,
    private val currentAudioIndex: Long,
    private val timestamp: Long,
    private val bookId: String
) {
    suspend operator fun invoke(): BaseResponseModel<String> {
        return try {
            // The map keys are the field names the request body carries; all three values are
            // boxed Longs passed through unchanged.
            val body = HashMap<String, Any>()
            body["current_pos"] = currentPos
            body["current_audio_index"] = currentAudioIndex
            body["timestamp"] = timestamp
            val response = ApiService.getApi()!!
                .updateBookmark(bookId, body)
            // With no body, as when the server returns only a status code, a reflectively built
            // empty model stands in, so status must be usable on a freshly constructed instance.
            val resp = if (response.body() == null)
                BaseResponseModel::class.java.newInstance() as BaseResponseModel<String>
            else
                response.body()!!
            resp.status.httpCodeStatus = response.code()
            // A reply already carrying a status message is returned untouched even on failure.
            if (!response.isSuccessful || !resp.status.isSuccessful) {
                if (resp.status.message.isNullOrBlank()) {
                    // Fallback order: error body, response body, HTTP message, default message
                    var msg = response.errorBody()?.let {
                        // Reading the error body consumes it; malformed JSON is logged and leaves
                        // msg empty, so the next fallback runs.
                        val errorJson = it.string()
                        try {
                            Gson().fromJson<BaseResponseModel<String>>(
                                errorJson,
                                TrackListeningTypeToken().type
                            )?.status?.message ?: ""
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            ""
                        }
                    } ?: ""
                    if (msg.isNullOrBlank()) {
                        msg = response.body()?.status?.message ?: ""
                    }
                    // Example: a 401 with an empty error status and reason phrase "Unauthorized"
                    // yields message "Unauthorized".
                    if (msg.isNullOrBlank()) {
                        msg = response.message()
                    }
                    if (msg.isNullOrBlank()) {
                        msg = if (defaultMessage.isNullOrBlank()) "" else defaultMessage
                    }
                    resp.status.message = msg
                }
            }
            resp
        } catch (e: Exception) {
            e.printStackTrace()
            val userResp = BaseResponseModel::class.java.newInstance() as BaseResponseModel<String>
            // Callers see 500 in status.code for any exception, while httpCodeStatus keeps
            // whatever the model was built with.
            userResp.status.code = 500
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
