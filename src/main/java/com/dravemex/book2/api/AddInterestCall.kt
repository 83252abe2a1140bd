/*
 * Posts the user's chosen genres as one list under a single body key and returns the server's
 * BaseResponseModel, with the HTTP code copied into its status. A failed call that has no message
 * gets one from the fallback chain below. Any thrown exception, including a null service, becomes
 * a fresh model with code 500. ApiStub passes InterestRequest.interests as genres and null as
 * defaultMessage.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.dravemex.book2.repository.model.BaseResponseModel
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.SocketTimeoutException

/**
 * Failures return as a status on the model rather than as thrown exceptions, so callers need no
 * try block.
 */
@Suppress("UNCHECKED_CAST")
suspend fun addInterest(
    defaultMessage: String?,
    genres: List<Any>,
): BaseResponseModel<String> {
    return try {
        val body = HashMap<String, Any>()
        // The list goes in as given; an empty list is still sent, with no check on its size or
        // contents.
        body["genres"] = genres
        val response = ApiService.getApi()!!.addInterest(body)
        // An empty body is replaced by a fresh model so status can be filled.
        val base = (response.body() ?: BaseResponseModel::class.java.newInstance() as BaseResponseModel<String>)
        base.status.httpCodeStatus = response.code()
        // Failure is tested two ways: a non-2xx HTTP code, or a 2xx reply whose payload status
        // says it failed.
        if (!response.isSuccessful || !base.status.isSuccessful) {
            // A server-supplied message wins; only a blank one is replaced.
            if (base.status.message.isNullOrBlank()) {
                // Falls back through the error body, the response body, the HTTP message and the default message
                var errorMsg = response.errorBody()?.let {
                    // string() drains the error body, so it is read once.
                    val errorJson = response.errorBody()!!.string()
                    val statusBase: BaseResponseModel<String>? =
                        try {
                            Gson().fromJson(
                                errorJson,
                                AddInterestResponseType().type
                            )
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            null
                        }
                    // The parsed error model is used only for its status message; a null at any
                    // step moves the chain on.
                    statusBase?.status?.message
                }
                // For a non-2xx reply Retrofit's body() is null, so this source only helps when
                // HTTP succeeded but the payload failed.
                if (errorMsg.isNullOrBlank()) errorMsg = response.body()?.status?.message
                if (errorMsg.isNullOrBlank()) errorMsg = response.message()
                if (errorMsg.isNullOrBlank()) errorMsg = if (defaultMessage.isNullOrBlank()) "" else defaultMessage
                // The message is non-null from here, at worst an empty string.
                base.status.message = errorMsg
            }
        }
        base
    } catch (ex: Exception) {
        ex.printStackTrace()
        val base = BaseResponseModel::class.java.newInstance() as BaseResponseModel<String>
        // 500 flags a local failure.
        base.status.code = 500
        // For example, a timeout or an unknown host gives the fixed connection text, while any
        // other exception keeps its own message, or "Connection error" if it has none.
        if (ex is ConnectException || ex is UnknownHostException || ex is SocketTimeoutException) {
            base.status.message = "Internet connection error!"
        } else {
            base.status.message = ex.message ?: "Connection error"
        }
        base
    }
}
