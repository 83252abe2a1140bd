/*
 * Loads the list of genres, with no request parameters, into a BaseResponseModel. Its status holds
 * either the HTTP code or a local 500. A failed call with no server message gets one from the
 * fallback chain. ApiStub passes null as defaultMessage, so the chain can end in an empty string.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.Genre
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.SocketTimeoutException

/**
 * Every failure, including a null API, ends as a status on the returned model, never as a thrown
 * exception.
 */
@Suppress("UNCHECKED_CAST")
suspend fun getGenres(
    defaultMessage: String?,
): BaseResponseModel<List<Genre>> {
    return try {
        // A null service throws NullPointerException here, which the outer catch turns into a 500
        // result.
        val response = ApiService.getApi()!!.getGenres()
        // A missing body is replaced by an empty model, so the status fields are always writable.
        val base = (response.body() ?: BaseResponseModel::class.java.newInstance() as BaseResponseModel<List<Genre>>)
        base.status.httpCodeStatus = response.code()
        // For example, a 200 reply whose status is not successful and whose message is blank still
        // goes through the fallback chain.
        if (!response.isSuccessful || !base.status.isSuccessful) {
            // Only a blank server message is replaced.
            if (base.status.message.isNullOrBlank()) {
                // Falls back through the error body, the response body, the HTTP message and the default message
                var errorMsg = response.errorBody()?.let {
                    // The error body can be read only once, since string() consumes it.
                    val errorJson = response.errorBody()!!.string()
                    val statusBase: BaseResponseModel<List<Genre>>? =
                        try {
                            Gson().fromJson(
                                errorJson,
                                GenresResponseType().type
                            )
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            null
                        }
                    // The parsed model is read only for its status message; a parse failure gives
                    // null and the chain continues.
                    statusBase?.status?.message
                }
                // Retrofit's body() is null on a non-2xx reply, so this only helps when HTTP
                // succeeded but the payload failed.
                if (errorMsg.isNullOrBlank()) errorMsg = response.body()?.status?.message
                if (errorMsg.isNullOrBlank()) errorMsg = response.message()
                // After this step the message is never null; with no default it becomes an empty
                // string.
                if (errorMsg.isNullOrBlank()) errorMsg = if (defaultMessage.isNullOrBlank()) "" else defaultMessage
                base.status.message = errorMsg
            }
        }
        base
    } catch (ex: Exception) {
        ex.printStackTrace()
        val base = BaseResponseModel::class.java.newInstance() as BaseResponseModel<List<Genre>>
        // Code 500 stands for a client-side failure.
        base.status.code = 500
        // Matched by class, so subclasses of these three exceptions also get the fixed connection
        // text.
        if (ex is ConnectException || ex is UnknownHostException || ex is SocketTimeoutException) {
            base.status.message = "Internet connection error!"
        } else {
            base.status.message = ex.message ?: "Connection error"
        }
        base
    }
}
