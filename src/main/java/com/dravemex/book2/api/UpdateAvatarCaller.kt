/*
 * Uploads an image file as the user's new avatar and returns the server's envelope carrying a
 * User. The file is wrapped as a multipart part and sent in one call. The response then passes
 * through processResponse, which stores the HTTP code. On a failure without a status message, it
 * looks for one in the error body, the response body, the HTTP reason and finally fallbackMessage.
 * Exceptions raised while building or sending the upload are turned by handleError into a code-500
 * envelope.
 */
package com.dravemex.book2.api

import com.google.gson.Gson
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.User
import java.io.File
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.SocketTimeoutException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response

/**
 * UpdateAvatarCaller — upload avatar file with error handling.
 */
class UpdateAvatarCaller(
    private val fallbackMessage: String?,
    private val file: File
) {

    suspend operator fun invoke(): BaseResponseModel<User> {
        return try {
            // The content type is fixed to image/jpg whatever the file's real format.
            val requestBody: RequestBody = RequestBody.create("image/jpg".toMediaTypeOrNull(), file)
            // Both the form field name and the uploaded file name are the file's own name.
            val response = ApiService.getApi()!!.updateAvatar(
                MultipartBody.Part.createFormData(file.name, file.name, requestBody)
            )
            processResponse(response)
        } catch (e: Exception) {
            handleError(e)
        }
    }

    private fun processResponse(response: Response<BaseResponseModel<User>>): BaseResponseModel<User> {
        val baseModel = response.body() ?: (BaseResponseModel::class.java.newInstance() as BaseResponseModel<User>)
        baseModel.status.httpCodeStatus = response.code()

        if (!response.isSuccessful || !baseModel.status.isSuccessful) {
            if (baseModel.status.message.isNullOrBlank()) {
                // Fall back through the error body, the response body, the HTTP message and the caller's message
                var message: String? = response.errorBody()?.string()?.let {
                    try {
                        // The error body is parsed with the User-typed token. Malformed JSON is
                        // logged and treated as no message.
                        Gson().fromJson<BaseResponseModel<User>>(it, UserTypeToken().type)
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

    private fun handleError(e: Exception): BaseResponseModel<User> {
        e.printStackTrace()
        val baseModel = BaseResponseModel::class.java.newInstance() as BaseResponseModel<User>
        // status.code, not httpCodeStatus, carries the 500, because no HTTP response was received.
        baseModel.status.code = 500
        baseModel.status.message = if (e is ConnectException || e is UnknownHostException || e is SocketTimeoutException) {
            "Internet connection error!"
        } else {
            e.message ?: "Connection error"
        }
        return baseModel
    }
}
