/*
 * Loads one page of the user's bookmarks and wraps every outcome in a
 * BaseResponseModel<List<Bookmarked>>. The response body, or an empty model when there is none,
 * gets the HTTP code. A message is filled in only when the call failed and the existing message is
 * blank.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.Bookmarked
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.SocketTimeoutException

class GetBookmarkedCall(
    private val fallbackMessage: String?,
    private val page: Int,
    private val pageSize: Int
) {
    @Suppress("UNCHECKED_CAST")
    suspend operator fun invoke(): BaseResponseModel<List<Bookmarked>> {
        return try {
            // A null from getApi() fails the !! with a NullPointerException, which the catch below
            // turns into the code-500 result.
            var resp = ApiService.getApi()!!.getBookmarks(page, pageSize)
            val payload = resp.body() ?: (BaseResponseModel::class.java.newInstance() as BaseResponseModel<List<Bookmarked>>)
            payload.status.httpCodeStatus = resp.code()
            // Both an HTTP failure and a body whose own status reports failure enter here, so a
            // 200 response with a failed status also gets a message.
            if (!resp.isSuccessful || !payload.status.isSuccessful) {
                if (payload.status.message.isNullOrBlank()) {
                    val parsedMsg = resp.errorBody()?.string()?.let {
                        try {
                            Gson().fromJson<BaseResponseModel<List<Bookmarked>>>(it, BookmarkedListTypeToken().type)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }?.status?.message
                    }
                    // Error body, then response body, then HTTP message, then the caller's message.
                    payload.status.message = parsedMsg.takeIf { !it.isNullOrBlank() }
                        ?: resp.body()?.status?.message.takeIf { !it.isNullOrBlank() }
                        ?: resp.message().takeIf { !it.isNullOrBlank() }
                        ?: fallbackMessage.takeIf { !it.isNullOrBlank() }
                        ?: ""
                }
            }
            payload
        } catch (e: Exception) {
            e.printStackTrace()
            (BaseResponseModel::class.java.newInstance() as BaseResponseModel<List<Bookmarked>>).apply {
                status.code = 500
                // For example, UnknownHostException gives "Internet connection error!", while an
                // IllegalStateException without a message gives "Connection error".
                status.message = when (e) {
                    is ConnectException, is UnknownHostException, is SocketTimeoutException -> "Internet connection error!"
                    else -> e.message ?: "Connection error"
                }
            }
        }
    }

    class BookmarkedListTypeToken : TypeToken<BaseResponseModel<List<Bookmarked>>>()
}
