/*
 * Sends a login request built from optional credentials and an optional sign value, and returns a
 * BaseResponseModel<User> instead of throwing. The response body, or an empty model when absent,
 * carries the HTTP code. A failed call with a blank status message gets one from the error body,
 * the HTTP message or fallbackMessage. Any exception yields a fresh model with status code 500 and
 * a connection message.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.dravemex.book2.common.nativeUtils.NativeUtils
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.User
import java.net.ConnectException
import java.net.UnknownHostException
import java.util.HashMap
import java.net.SocketTimeoutException

suspend fun loginCall(fallbackMessage: String?, username: String, password: String, sign: String): BaseResponseModel<User> {
    return try {
        val params = HashMap<String, String>()

        // The password is only sent together with a non-blank username, and both values pass
        // through getAppData before going into the map.
        if (username.isNotBlank()) {
            params["u"] = NativeUtils.getInstance()!!.getAppData(username)
            params["p"] = NativeUtils.getInstance()!!.getAppData(password)
        }

        // With a blank username and a blank sign, the request carries an empty parameter map.
        if (sign.isNotBlank()) {
            params["sign"] = sign
        }

        val res = ApiService.getApi()!!.login(params)

        try {
            val result = res.body() ?: BaseResponseModel::class.java.newInstance() as BaseResponseModel<User>
            result.status.httpCodeStatus = res.code()
            if (!res.isSuccessful || !result.status.isSuccessful) {
                if (result.status.message.isNullOrBlank()) {
                    // Fall back through the error body, the body, the HTTP message and the default text
                    var message = if (res.errorBody() != null) {
                        val err = res.errorBody()!!.string()
                        val tempRes: BaseResponseModel<User>? = try {
                            // LoginResponseType makes the error body parse as
                            // BaseResponseModel<User>; malformed JSON becomes null.
                            Gson().fromJson(err, LoginResponseType().type)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        tempRes?.status?.message
                    } else null
                    if (message.isNullOrBlank()) message = res.body()?.status?.message
                    if (message.isNullOrBlank()) message = res.message()
                    // The final fallback is fallbackMessage when not blank, otherwise an empty string.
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
        (BaseResponseModel::class.java.newInstance() as BaseResponseModel<User>).also {
            it.status.code = 500
            // Connect, unknown-host and timeout failures get a fixed connectivity message; any
            // other exception uses its own message or Connection error.
            if (e is ConnectException || e is UnknownHostException || e is SocketTimeoutException) {
                it.status.message = "Internet connection error!"
            } else it.status.message = e.message ?: "Connection error"
        }
    }


}
