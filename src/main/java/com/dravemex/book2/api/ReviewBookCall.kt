/*
 * Sends a rating and text review for the given reviewId and returns a response model rather than
 * throwing exceptions. The request body is assembled from the constructor values first, then the
 * response is checked both at the HTTP level and through the model's status. A failure without a
 * message receives one from the chain below, and exceptions produce a 500 model.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.Review
import java.net.ConnectException
import java.net.UnknownHostException
import java.util.HashMap
import java.net.SocketTimeoutException

class ReviewBookCall(
    private val fallbackMessage: String?,
    private val id: String?,
    private val rate: Float,
    private val content: String,
    private val reviewId: String
) {
    class ReviewResponseTypeToken : TypeToken<BaseResponseModel<Review>>()

    suspend operator fun invoke(): BaseResponseModel<Review> = try {
        /**
         * The map becomes the request payload; values are typed Any because it mixes a Float with
         * Strings.
         */
        val hashMap: HashMap<String, Any> = HashMap()
        /**
         * id is sent only when it is non-null and non-blank; for example, id = "" leaves just rate
         * and content in the map.
         */
        id?.takeIf { it.isNotBlank() }?.let { hashMap["id"] = it }
        hashMap["rate"] = rate
        hashMap["content"] = content
        /**
         * reviewId is passed to the API apart from the map, and a null getApi() result throws into
         * the outer catch.
         */
        val response = ApiService.getApi()!!.updateReview(reviewId, hashMap)
        /**
         * On error codes the body is null, so an empty model stands in to carry the status.
         */
        val model = response.body() ?: BaseResponseModel()
        model.status.httpCodeStatus = response.code()
        if (!response.isSuccessful || !model.status.isSuccessful) {
            // A message already provided by the server is preserved.
            if (model.status.message.isNullOrBlank()) {
                val extractedMessage = if (response.errorBody() != null) {
                    // The error body is single-use, so it is read into a string once.
                    val errorJson = response.errorBody()!!.string()
                    val errorModel = try {
                        Gson().fromJson<BaseResponseModel<Review>>(
                            errorJson, ReviewResponseTypeToken().type
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // Non-JSON error text yields null and the chain continues to the next
                        // source.
                        null
                    }
                    errorModel?.status?.message
                } else {
                    null
                }
                // First non-blank of: error body, response body, HTTP message, caller's default
                model.status.message = extractedMessage
                    ?.takeIf { it.isNotBlank() }
                    ?: response.body()?.status?.message
                    ?.takeIf { it.isNotBlank() }
                    ?: response.message()
                    ?.takeIf { it.isNotBlank() }
                    ?: fallbackMessage?.takeIf { it.isNotBlank() }.orEmpty()
            }
        }
        model
    } catch (e: Exception) {
        e.printStackTrace()
        // No HTTP response exists here, so only status.code and the message are set.
        BaseResponseModel<Review>().apply {
            status.code = 500
            // Network failures such as ConnectException get the generic internet message; other
            // exceptions keep their own text, or "Connection error" when it is null.
            status.message = when (e) {
                is ConnectException, is UnknownHostException, is SocketTimeoutException -> "Internet connection error!"
                else -> e.message ?: "Connection error"
            }
        }
    }
}
