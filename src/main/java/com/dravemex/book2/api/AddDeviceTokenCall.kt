/*
 * Sends the device's FCM token to the server in a one-entry body map and turns the reply into a
 * BaseResponseModel. The model's status holds the HTTP code, or the local code 500 when the call
 * threw. When the call failed and no message came back, a message is filled in from fallback
 * sources, so the caller can show one string without touching the Retrofit response. ApiStub's
 * Calls passes a null defaultMessage, which leaves the last fallback empty.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.dravemex.book2.repository.model.BaseResponseModel
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.SocketTimeoutException

/**
 * Failures, including a null API and network errors, come back as a status on the returned model
 * rather than as thrown exceptions.
 */
@Suppress("UNCHECKED_CAST")
suspend fun addDeviceToken(
    defaultMessage: String?,
    fcmToken: String,
): BaseResponseModel<String> {
    return try {
        val body = HashMap<String, Any>()
        body["fcm_token"] = fcmToken
        // A null service throws here and lands in the catch as a 500 carrying the exception's
        // text.
        val response = ApiService.getApi()!!.registerFcmToken(body)
        // An empty body still yields a model from the no-arg constructor, so status can always be
        // written below.
        val base = (response.body() ?: BaseResponseModel::class.java.newInstance() as BaseResponseModel<String>)
        base.status.httpCodeStatus = response.code()
        // Either an HTTP error or a 2xx reply whose payload status reports failure enters this
        // branch. For example, a 200 whose status.isSuccessful is false still gets a message.
        if (!response.isSuccessful || !base.status.isSuccessful) {
            // A message the server already sent is kept; the fallbacks only fill a blank one.
            if (base.status.message.isNullOrBlank()) {
                // Falls back through the error body, the response body, the HTTP message and the default message
                var errorMsg = response.errorBody()?.let {
                    // string() consumes the error body, so it is read just once here.
                    val errorJson = response.errorBody()!!.string()
                    val statusBase: BaseResponseModel<String>? =
                        try {
                            Gson().fromJson(
                                errorJson,
                                AddDeviceTokenResponseType().type
                            )
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            null
                        }
                    statusBase?.status?.message
                }
                // Retrofit leaves body() null for a non-2xx reply, so this source only applies to
                // a 2xx reply whose payload status failed.
                if (errorMsg.isNullOrBlank()) errorMsg = response.body()?.status?.message
                if (errorMsg.isNullOrBlank()) errorMsg = response.message()
                if (errorMsg.isNullOrBlank()) errorMsg = if (defaultMessage.isNullOrBlank()) "" else defaultMessage
                base.status.message = errorMsg
            }
        }
        base
    } catch (ex: Exception) {
        ex.printStackTrace()
        val base = BaseResponseModel::class.java.newInstance() as BaseResponseModel<String>
        // 500 marks a local failure; no HTTP reply exists, so httpCodeStatus keeps its default.
        base.status.code = 500
        // The match is by class, so subclasses of these three exceptions also get the fixed
        // connection text; anything else shows its own message.
        if (ex is ConnectException || ex is UnknownHostException || ex is SocketTimeoutException) {
            base.status.message = "Internet connection error!"
        } else {
            base.status.message = ex.message ?: "Connection error"
        }
        base
    }
}
