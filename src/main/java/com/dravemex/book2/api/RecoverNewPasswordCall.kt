/*
 * Completes password recovery by sending the recovery code and a new password, the password first
 * passed through NativeUtils.getAppData. The reply becomes a non-null BaseResponseModel with the
 * HTTP code in its status. On failure, a blank message is filled from the fallback chain. Every
 * exception, including a null NativeUtils instance or a null service, is caught and returned as a
 * 500 model.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dravemex.book2.common.nativeUtils.NativeUtils
import com.dravemex.book2.repository.model.BaseResponseModel
import retrofit2.Response
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.SocketTimeoutException

/**
 * Holds no state. Each invoke builds its own request map, Gson instance and TypeToken, so separate
 * calls share nothing.
 */
object RecoverNewPasswordCall {
    suspend operator fun invoke(
        fallbackMessage: String?,
        code: String,
        password: String
    ): BaseResponseModel<String> {
        return try {
            val data = HashMap<String, Any>()
            // The code is sent unchanged under "code", next to the transformed password.
            data["code"] = code
            // The password is passed through getAppData before it is sent; the raw argument never
            // goes into the request map.
            data["password"] = NativeUtils.getInstance()!!.getAppData(password)

            // A null service throws before any request is made, and the catch reports it as a 500.
            val response: Response<BaseResponseModel<String>> =
                ApiService.getApi()!!.createPasswordRecovery(data)

            // A missing body becomes an empty model, so callers always get a non-null result.
            val body = (if (response.body() == null) BaseResponseModel() else response.body()!!)
            // The HTTP code is stored next to the server's own status.
            body.status.httpCodeStatus = response.code()
            // Only a failed call that has no message gets one filled in.
            if (!response.isSuccessful || !body.status.isSuccessful) {
                // A message already present is kept. For example, a 400 whose payload already
                // explains the failure is returned as is.
                if (body.status.message.isNullOrBlank()) {
                    var errorModel: BaseResponseModel<String>? = null
                    if (response.errorBody() != null) {
                        // string() drains the error body, so it can be read only once.
                        val errorJson = response.errorBody()!!.string()
                        try {
                            val collectionType =
                                object : TypeToken<BaseResponseModel<String>>() {}.type
                            // The anonymous TypeToken keeps the generic argument that erasure
                            // would otherwise drop.
                            errorModel = Gson().fromJson(
                                errorJson,
                                collectionType
                            )
                        } catch (e: Exception) {
                            // Unparseable error JSON is ignored, and the next message source is
                            // tried.
                            e.printStackTrace()
                        }
                    }
                    // Take the first non-blank message: error body, response body, HTTP message, fallback.
                    var message = errorModel?.status?.message
                    // Retrofit leaves body() null on a non-2xx reply, so this only applies when
                    // HTTP succeeded but the payload status failed.
                    if (message.isNullOrBlank()) message = response.body()?.status?.message
                    if (message.isNullOrBlank()) message = response.message()
                    // With a null or blank fallbackMessage the message becomes an empty string,
                    // never null.
                    if (message.isNullOrBlank()) message = if (fallbackMessage.isNullOrBlank()) "" else fallbackMessage
                    body.status.message = message
                }
            }
            body
        } catch (e: Exception) {
            e.printStackTrace()
            BaseResponseModel<String>().apply {
                // Any thrown failure is reported as code 500, and httpCodeStatus is not set on
                // this path.
                status.code = 500
                // Matched by class, so subclasses of these three exceptions also get the fixed
                // connection text; others keep their own message, or "Connection error" if they
                // have none.
                status.message = if (e is ConnectException || e is UnknownHostException || e is SocketTimeoutException) {
                    "Internet connection error!"
                } else {
                    e.message ?: "Connection error"
                }
            }
        }
    }
}
