/*
 * Submits feedback with a description, a numeric type and an optional book id, and returns a
 * BaseResponseModel<String> instead of throwing. invoke() builds the parameter map, calls
 * sendFeedback, then records the HTTP code on the result's status. When the call failed without a
 * message, one is chosen from the error body, the body, the reason phrase or the constructor's
 * fallback. Exceptions become a status with code 500.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.dravemex.book2.repository.model.BaseResponseModel
import retrofit2.Response
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.SocketTimeoutException

class SendFeedbackCaller(private val fallbackMessage: String?, private val description: String, private val type: Int, private val bookId: String?) {

    suspend operator fun invoke(): BaseResponseModel<String> {
        try {
            // The map holds Any so the Int type and the String fields can share one body.
            val params = HashMap<String, Any>().apply {
                put("description", description)
                put("type", type)
                // A null bookId leaves the "book_id" key out entirely rather than sending it with
                // a null value.
                if (bookId != null) put("book_id", bookId)
            }
            val response: Response<BaseResponseModel<String>> = ApiService.getApi()!!.sendFeedback(params)
            // A null body, typical of non-2xx replies, is swapped for a reflectively created
            // model. That way httpCodeStatus and message can always be written.
            var ret: BaseResponseModel<String> = if (response.body() == null) BaseResponseModel::class.java.newInstance() as BaseResponseModel<String> else response.body()!!
            ret.status.httpCodeStatus = response.code()
            if (!response.isSuccessful || !ret.status.isSuccessful) {
                // This block runs only when the response reports no message, so server text is
                // never overwritten.
                if (ret.status.message.isNullOrBlank()) {
                    // First non-blank message wins: error body, response body, HTTP message, then the fallback
                    var errorMessage: String? = null
                    if (response.errorBody() != null) {
                        val errorJson = response.errorBody()!!.string()
                        val error = try {
                            Gson().fromJson<BaseResponseModel<String>>(errorJson, SendFeedbackTypeToken().type)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        errorMessage = error?.status?.message
                    }
                    if (errorMessage.isNullOrBlank()) {
                        errorMessage = response.body()?.status?.message
                    }
                    if (errorMessage.isNullOrBlank()) {
                        errorMessage = response.message()
                    }
                    if (errorMessage.isNullOrBlank()) {
                        errorMessage = if (fallbackMessage.isNullOrBlank()) "" else fallbackMessage
                    }
                    ret.status.message = errorMessage
                }
            }
            return ret
        } catch (e: Exception) {
            e.printStackTrace()
            // No response exists on this path, so 500 is set directly on status.code.
            val ret: BaseResponseModel<String> = BaseResponseModel::class.java.newInstance() as BaseResponseModel<String>
            ret.status.code = 500
            if (e is ConnectException || e is UnknownHostException || e is SocketTimeoutException)
                ret.status.message = "Internet connection error!"
            else
                ret.status.message = e.message?:"Connection error"
            return ret
        }
    }
}
