/*
 * Runs a book search and returns a BaseResponseModel<List<Book>> for every outcome, including
 * failures. The query, offset and limit captured at construction are forwarded to searchBooks. The
 * HTTP code is then copied onto the status. A failed call with no message is given the first
 * usable text from the error body, response body, HTTP reason phrase or fallback.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.Book
import retrofit2.Response
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.SocketTimeoutException

class SearchBookCaller(private val fallbackMessage: String?, private val query: String, private val offset: Int, private val limit: Int) {

    suspend operator fun invoke(): BaseResponseModel<List<Book>> {
        try {
            // offset and limit go to the API exactly as given; nothing here checks for negative or
            // zero values.
            val response: Response<BaseResponseModel<List<Book>>> = ApiService.getApi()!!.searchBooks(
                query, offset, limit
            )
            var ret: BaseResponseModel<List<Book>> = if (response.body() == null) BaseResponseModel::class.java.newInstance() as BaseResponseModel<List<Book>> else response.body()!!
            ret.status.httpCodeStatus = response.code()
            if (!response.isSuccessful || !ret.status.isSuccessful) {
                if (ret.status.message.isNullOrBlank()) {
                    // First non-blank message wins: error body, response body, HTTP message, then the fallback
                    var errorMessage: String? = null
                    if (response.errorBody() != null) {
                        // Example: a 404 whose error body is {"status":{"message":"Not found"}}
                        // ends with message "Not found". If that body is not JSON, parsing throws,
                        // the body is null, and the reason phrase or the fallback is used instead.
                        val errorJson = response.errorBody()!!.string()
                        val error = try {
                            // Passing a Type rather than a class keeps the List<Book> argument
                            // through erasure. Only status.message is read from the parsed result.
                            Gson().fromJson<BaseResponseModel<List<Book>>>(errorJson, BookListTypeToken().type)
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
            val ret: BaseResponseModel<List<Book>> = BaseResponseModel::class.java.newInstance() as BaseResponseModel<List<Book>>
            ret.status.code = 500
            // These three exception types all mean no server answer was obtained, so they share
            // one fixed message. Other exceptions surface their own message, or "Connection error"
            // when it is null.
            if (e is ConnectException || e is UnknownHostException || e is SocketTimeoutException)
                ret.status.message = "Internet connection error!"
            else
                ret.status.message = e.message?:"Connection error"
            return ret
        }
    }
}
