/*
 * Builds a Retrofit client that downloads a file from a caller-given URL as a raw response body.
 */
package com.dravemex.book2.api

import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface FileDownloadService {

    companion object {
        fun createService(baseUrl : String = "https://google.com"): FileDownloadService {
            val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .build()
            return retrofit.create(FileDownloadService::class.java)
        }
    }

    /**
     * Streaming leaves the body unbuffered, so the caller must read and close it.
     */
    @Streaming
    @GET
    suspend fun download(@Url fileUrl: String): ResponseBody
}
