/*
 * Sends a like for one request id and hands back the server's envelope with String data, so a
 * caught exception never reaches the caller. processResponse copies the HTTP code onto the
 * envelope. For a failed call whose status message is blank, it also searches for a message.
 * handleError maps exceptions to code 500 with a short text. The methods share no state beyond the
 * constructor values.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.dravemex.book2.repository.model.BaseResponseModel
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.SocketTimeoutException
import retrofit2.Response

/**
 * LikeRequestCaller — single-responsibility class for likeRequest.
 */
class LikeRequestCaller(
    private val fallbackMessage: String?,
    private val requestId: String
) {

    suspend operator fun invoke(): BaseResponseModel<String> {
        return try {
            val response = ApiService.getApi()!!.likeRequest(requestId)
            processResponse(response)
        } catch (e: Exception) {
            handleError(e)
        }
    }

    private fun processResponse(response: Response<BaseResponseModel<String>>): BaseResponseModel<String> {
        // With no parsed body on an error code, a blank envelope is created reflectively to carry
        // the status.
        val baseModel = response.body() ?: (BaseResponseModel::class.java.newInstance() as BaseResponseModel<String>)
        baseModel.status.httpCodeStatus = response.code()

        if (!response.isSuccessful || !baseModel.status.isSuccessful) {
            if (baseModel.status.message.isNullOrBlank()) {
                // Fall back through the error body, the response body, the HTTP message and the caller's message
                var message: String? = response.errorBody()?.string()?.let {
                    try {
                        Gson().fromJson<BaseResponseModel<String>>(it, LikeRequestTypeToken().type)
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

                baseModel.status.message = if (message.isNullOrBlank()) {
                    if (fallbackMessage.isNullOrBlank()) "" else fallbackMessage
                } else {
                    message
                }
            }
        }

        return baseModel
    }

    private fun handleError(e: Exception): BaseResponseModel<String> {
        e.printStackTrace()
        val baseModel = BaseResponseModel::class.java.newInstance() as BaseResponseModel<String>
        baseModel.status.code = 500
        // Connect, DNS and timeout failures share one fixed text. For example, an
        // UnknownHostException yields "Internet connection error!", while another exception
        // without a message yields "Connection error".
        baseModel.status.message = if (e is ConnectException || e is UnknownHostException || e is SocketTimeoutException) {
            "Internet connection error!"
        } else {
            e.message ?: "Connection error"
        }
        return baseModel
    }
}
