/*
 * Asks the API to change the password and returns a BaseResponseModel<String> rather than
 * throwing. Both the current and new password always pass through getAppData, with no blank check,
 * before being sent under current_p and new_p. The response body, or an empty model, carries the
 * HTTP code, and a failed call with a blank status message is given one from the error body, the
 * HTTP message or fallbackMessage.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.dravemex.book2.common.nativeUtils.NativeUtils
import com.dravemex.book2.repository.model.BaseResponseModel
import java.net.ConnectException
import java.net.UnknownHostException
import java.util.HashMap
import java.net.SocketTimeoutException

suspend fun updatePasswordCall(fallbackMessage: String?, currentP: String, newP: String): BaseResponseModel<String> {
    return try {
        val params = HashMap<String, Any>()
        params["current_p"] = NativeUtils.getInstance()!!.getAppData(currentP)
        params["new_p"] = NativeUtils.getInstance()!!.getAppData(newP)

        val res = ApiService.getApi()!!.updatePassword(params)

        try {
            // Class.newInstance requires BaseResponseModel to have a no-argument constructor; the
            // cast only fixes the compile-time type.
            val result = res.body() ?: BaseResponseModel::class.java.newInstance() as BaseResponseModel<String>
            result.status.httpCodeStatus = res.code()
            if (!res.isSuccessful || !result.status.isSuccessful) {
                if (result.status.message.isNullOrBlank()) {
                    // Fall back through the error body, the body, the HTTP message and the default text
                    var message = if (res.errorBody() != null) {
                        val err = res.errorBody()!!.string()
                        val tempRes: BaseResponseModel<String>? = try {
                            // ApiStringTypeToken supplies the type for reading the error body;
                            // unparsable JSON gives null and the next source is tried.
                            Gson().fromJson(err, ApiStringTypeToken().type)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        tempRes?.status?.message
                    } else null
                    if (message.isNullOrBlank()) message = res.body()?.status?.message
                    if (message.isNullOrBlank()) message = res.message()
                    // The last fallback is fallbackMessage itself when it is not blank, otherwise an empty
                    // string.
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
        (BaseResponseModel::class.java.newInstance() as BaseResponseModel<String>).also {
            // Any exception, including ones rethrown from the inner block, ends here with status
            // code 500.
            it.status.code = 500
            if (e is ConnectException || e is UnknownHostException || e is SocketTimeoutException) {
                it.status.message = "Internet connection error!"
            } else it.status.message = e.message ?: "Connection error"
        }
    }


}
