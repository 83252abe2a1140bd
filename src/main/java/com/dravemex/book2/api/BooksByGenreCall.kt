/*
 * Fetches one page of books for a genre slug. The result is a BaseResponseModel of Books that is
 * never null, and no exception escapes. The HTTP code is copied into the model's status, and a
 * failure without text gets a message from the fallback chain. Exceptions, including a null
 * service, become a new model with code 500 and either a connection message or the exception's
 * message.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.Book
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.SocketTimeoutException

object BooksByGenreCall {

    /**
     * Because this is an operator on an object, it can be called as BooksByGenreCall(...) as well
     * as BooksByGenreCall.invoke(...), as ApiStub does.
     */
    suspend operator fun invoke(
        fallbackMessage : String?,
        genre: String,
        page: Int,
        limit: Int,
    ): BaseResponseModel<List<Book>> {
        return try {
            // Page and limit are forwarded as given, with no range check.
            val response = ApiService.getApi()!!.getBooksByGenre(
                slug = genre, offset = page, limit = limit
            )
            // A null body is replaced by an empty model, so the caller never gets null.
            val body = response.body() ?: BaseResponseModel()
            // httpCodeStatus keeps the transport code, such as 404, apart from status.code, which
            // the payload or the catch block sets.
            body.status.httpCodeStatus = response.code()
            // A successful response, or a failure that already has a message, is returned
            // unchanged.
            if (!response.isSuccessful || !body.status.isSuccessful) {
                if (body.status.message.isNullOrBlank()) {
                    var errorModel: BaseResponseModel<List<Book>>? = null
                    if (response.errorBody() != null) {
                        // Reading the error body consumes it, so it is read once and kept in
                        // errorJson.
                        val errorJson = response.errorBody()!!.string()
                        try {
                            // The anonymous subclass keeps List<Book> at run time, so Gson can
                            // build the nested list type.
                            val collectionType =
                                object : TypeToken<BaseResponseModel<List<Book>>>() {}.type
                            errorModel = Gson().fromJson(
                                errorJson,
                                collectionType
                            )
                        } catch (e: Exception) {
                            // A parse error leaves errorModel null, and the other message sources
                            // still apply.
                            e.printStackTrace()
                        }
                    }
                    // Take the first non-blank message: error body, response body, HTTP message, fallback.
                    var message = errorModel?.status?.message
                    if (message.isNullOrBlank()) message = response.body()?.status?.message
                    // This is the HTTP reason phrase, such as "Not Found" for a 404. It can be
                    // empty, as on HTTP/2, and then the fallbackMessage step applies.
                    if (message.isNullOrBlank()) message = response.message()
                    if (message.isNullOrBlank()) message = if (fallbackMessage.isNullOrBlank()) "" else fallbackMessage
                    body.status.message = message
                }
            }
            body
        } catch (e: Exception) {
            e.printStackTrace()
            BaseResponseModel<List<Book>>().apply {
                // A synthetic 500 marks a local failure; a timeout or unreachable host gets a
                // fixed message.
                status.code = 500
                status.message =
                    if (e is ConnectException || e is UnknownHostException || e is SocketTimeoutException) {
                        "Internet connection error!"
                    } else {
                        e.message ?: "Connection error"
                    }
            }
        }
    }
}
