/*
 * Declares the Retrofit endpoints of the book service and builds one shared client for them.
 * Callers get that client through getApi, which creates it lazily under a lock from a base URL
 * read once from preferences. Every request passes through addHeaders, which rebuilds it with
 * session, device, timestamp, signature and version headers before it is sent. One CookieStore on
 * the OkHttp client keeps the cookies. Gson turns each JSON response into a BaseResponseModel
 * inside a Retrofit Response.
 */
package com.dravemex.book2.api

import com.dravemex.book2.common.nativeUtils.NativeUtils
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.util.Analytics
import com.dravemex.book2.util.DeviceHelper
import com.dravemex.book2.prefs.Preferences
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.Book
import com.dravemex.book2.repository.model.BookRequestModel
import com.dravemex.book2.repository.model.Bookmarked
import com.dravemex.book2.repository.model.CommentModel
import com.dravemex.book2.repository.model.Genre
import com.dravemex.book2.repository.model.HomeItem
import com.dravemex.book2.repository.model.ListenerLeaderBoard
import com.dravemex.book2.repository.model.Review
import com.dravemex.book2.repository.model.User
import java.util.Date
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

// Retrofit rejects the wildcard Kotlin would write for Map<String, Any> bodies.
@JvmSuppressWildcards
interface ApiService {
    /**
     * CookieStore treats the login and logout paths specially: the cookies from their responses
     * replace the whole stored set.
     */
    @POST("user/login")
    suspend fun login(@Body param: Map<String, String>): Response<BaseResponseModel<User>>
    @POST("user/recover/create")
    suspend fun createPasswordRecovery(@Body param: Map<String, Any>): Response<BaseResponseModel<String>>
    @POST("user/signup")
    suspend fun signUp(@Body param: Map<String, String>): Response<BaseResponseModel<String>>
    @POST("user/recover/email")
    suspend fun sendRecoveryEmail(@Body param: Map<String, Any>): Response<BaseResponseModel<String>>
    @POST("user/recover/verify")
    suspend fun verifyRecovery(@Body param: Map<String, Any>): Response<BaseResponseModel<String>>
    @POST("user/update/pass")
    suspend fun updatePassword(@Body param: Map<String, Any>): Response<BaseResponseModel<String>>
    @POST("user/update/name")
    suspend fun updateName(@Body param: Map<String, Any>): Response<BaseResponseModel<User>>
    /**
     * Multipart form upload; the caller builds the avatar part, including its field name and
     * content type.
     */
    @Multipart
    @POST("user/update/avatar")
    suspend fun updateAvatar(@Part avatar: MultipartBody.Part): Response<BaseResponseModel<User>>
    @DELETE("user/logout")
    suspend fun logout(): Response<BaseResponseModel<String>>
    /**
     * The limit is written into the relative URL, so every call asks for 9 items and no caller can
     * change it.
     */
    @GET("homepage?limit=9")
    suspend fun getHomepage(): Response<BaseResponseModel<List<HomeItem>>>
    @GET("genres")
    suspend fun getGenres(): Response<BaseResponseModel<List<Genre>>>
    /**
     * Same books endpoint as searchBooks; the two differ only in sending genre instead of query.
     */
    @GET("books")
    suspend fun getBooksByGenre(
        @Query("genre") slug: String, @Query("offset") offset: Int, @Query("limit") limit: Int
    ): Response<BaseResponseModel<List<Book>>>
    /**
     * Retrofit writes the Boolean as the text true or false in the by-author query parameter.
     */
    @GET("book/{bookId}/related")
    suspend fun getRelatedBooks(
        @Path("bookId") bookId: String, @Query("by-author") by: Boolean, @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): Response<BaseResponseModel<List<Book>>>
    @GET("book/{bookId}")
    suspend fun getBook(@Path("bookId") bookId: String): Response<BaseResponseModel<Book>>
    @PUT("request")
    suspend fun createRequest(@Body param: Map<String, Any>): Response<BaseResponseModel<String>>
    @GET("request/{requestId}")
    suspend fun getRequest(@Path("requestId") requestId: String): Response<BaseResponseModel<BookRequestModel>>
    @PUT("request/{requestId}/comment")
    suspend fun commentOnRequest(@Path("requestId") requestId: String, @Body param: Map<String, Any>): Response<BaseResponseModel<String>>
    /**
     * Unliking and liking share one path and differ only by HTTP method, DELETE here and POST
     * below.
     */
    @DELETE("request/{requestId}/like")
    suspend fun unlikeRequest(@Path("requestId") requestId: String): Response<BaseResponseModel<String>>
    @POST("request/{requestId}/like")
    suspend fun likeRequest(@Path("requestId") requestId: String): Response<BaseResponseModel<String>>
    @DELETE("request/{requestId}")
    suspend fun deleteRequest(@Path("requestId") requestId: String): Response<BaseResponseModel<String>>
    /**
     * Paged lists take offset and limit as query parameters that Retrofit appends to the URL, for
     * example request?type=1&offset=0&limit=20.
     */
    @GET("request")
    suspend fun getRequests(
        @Query("type") type: Int, @Query("offset") offset: Int, @Query("limit") limit: Int
    ): Response<BaseResponseModel<List<BookRequestModel>>>
    @GET("request/{requestId}/comments")
    suspend fun getRequestComments(
        @Path("requestId") requestId: String, @Query("offset") offset: Int, @Query("limit") limit: Int
    ): Response<BaseResponseModel<List<CommentModel>>>
    @POST("book/{bookId}/viewed")
    suspend fun recordView(@Path("bookId") bookId: String): Response<BaseResponseModel<String>>
    @GET("user/bookmarks")
    suspend fun getBookmarks(
        @Query("offset") offset: Int, @Query("limit") limit: Int
    ): Response<BaseResponseModel<List<Bookmarked>>>
    /**
     * The book is named only by the path, and the bookmark data travels in the JSON body.
     */
    @PUT("book/{bookId}/bookmark")
    suspend fun updateBookmark(@Path("bookId") bookId: String, @Body param: Map<String, Any>):
            Response<BaseResponseModel<String>>
    @PUT("feedback")
    suspend fun sendFeedback(@Body params: Map<String, Any>): Response<BaseResponseModel<String>>
    @GET("leaderboard/listener")
    suspend fun getListenerLeaderboard(): Response<BaseResponseModel<List<ListenerLeaderBoard>>>
    @GET("user/profile/{userId}")
    suspend fun getUserProfile(@Path("userId") userId: String): Response<BaseResponseModel<User>>
    @POST("user/interest")
    suspend fun addInterest(@Body params: Map<String, Any>): Response<BaseResponseModel<String>>
    @POST("fcm")
    suspend fun registerFcmToken(@Body params: Map<String, Any>): Response<BaseResponseModel<String>>
    @GET("books")
    suspend fun searchBooks(
        @Query("query") query: String, @Query("offset") offset: Int, @Query("limit") limit: Int
    ): Response<BaseResponseModel<List<Book>>>
    @GET("book/{bookId}/review/me")
    suspend fun getMyReview(@Path("bookId") bookId: String): Response<BaseResponseModel<Review>>
    @GET("book/{bookId}/reviews")
    suspend fun getReviews(
        @Path("bookId") bookId: String, @Query("offset") offset: Int, @Query("limit") limit: Int
    ): Response<BaseResponseModel<List<Review>>>
    @GET("book/{bookId}/reviews/teasing")
    suspend fun getTeasingReviews(
        @Path("bookId") bookId: String, @Query("offset") offset: Int, @Query("limit") limit: Int
    ): Response<BaseResponseModel<List<Review>>>
    @PUT("book/{bookId}/review")
    suspend fun updateReview(
        @Path("bookId") bookId: String, @Body params: Map<String, Any>
    ): Response<BaseResponseModel<Review>>
    @DELETE("book/{bookId}/review/{reviewId}")
    suspend fun deleteReview(
        @Path("bookId") bookId: String, @Path("reviewId") reviewId: String
    ): Response<BaseResponseModel<String>>
    @GET("user/listened/{userId}")
    suspend fun getListenedBooks(@Path("userId") userId: String): Response<BaseResponseModel<List<Book>>>

    /**
     * Holds the process-wide instance, which is built once and then reused, so the base URL and
     * interceptor fixed at creation serve every later call.
     */
    companion object ApiProvider {
        // Volatile makes an instance written under the lock visible to threads that read it on the
        // unlocked fast path in getApi.
        @Volatile
        private var apiInstance: ApiService? = null
        private val lock = Object()

        // Read once on first use; a later change to the host preference does not reach this value
        // or the client built from it.
        private val baseUrl: String by lazy {
            Preferences.getInstance().getString("host") ?: "https://api.library.example/book/api/"
        }

        fun getApi(): ApiService {
            // The first read skips the lock once the instance exists. The second check under the
            // lock stops two threads that both saw null from building two clients.
            return apiInstance ?: synchronized(lock) {
                apiInstance ?: createApi(baseUrl).also { apiInstance = it }
            }
        }

        // Signs the request and adds the client headers; on failure the original request is sent
        private fun addHeaders(chain: Interceptor.Chain): okhttp3.Response {
            // The same millisecond value goes into the signing call and the timestamp header, so
            // both describe one moment.
            val timestamp = Date().time
            // Signature input is the timestamp, the encoded path and the raw query, with an empty
            // string when the URL has no query.
            val api = NativeUtils.getInstance()!!.getApi(
                timestamp,
                chain.request().url.encodedPath,
                chain.request().url.query ?: ""
            )
            return try {
                val originalHeaders = chain.request().headers
                val headerBuilder = originalHeaders.newBuilder()
                // Each header name is looked up by its last value, and names or values that are
                // blank are skipped.
                for (hName in originalHeaders.names()) {
                    if (hName.isNullOrBlank()) continue
                    try {
                        val hValue = originalHeaders[hName]
                        if (hValue.isNullOrBlank()) continue
                        headerBuilder.add(hName, hValue)
                    } catch (e: Exception) {
                        Analytics.logException(e)
                        // If reading the value as text threw, the header is tried again as an HTTP
                        // date and added only when it parses.
                        try {
                            val date = originalHeaders.getDate(hName)
                            if (date != null) {
                                headerBuilder.add(hName, date)
                            }
                        } catch (e2: Exception) { Analytics.logException(e2) }
                    }
                }
                // The headers are replaced with the copied set and then the client headers are
                // appended; null session or device values are sent as empty strings. Method and
                // body carry over unchanged.
                val newBuilder = chain.request().newBuilder().headers(headerBuilder.build())
                    .addHeader("pseudo", SessionManager.getInstance()?.deviceId ?: "")
                    .addHeader("anony", SessionManager.getInstance()?.anonymousUid ?: "")
                    .addHeader("device", DeviceHelper.getAndroidId() ?: "")
                    .addHeader("timestamp", timestamp.toString())
                    .addHeader("api", api)
                    .addHeader("x-app-version", "15")
                    .method(chain.request().method, chain.request().body)
                chain.proceed(newBuilder.build())
            } catch (e: Exception) {
                e.printStackTrace()
                Analytics.logException(e)
                // The proceed call for the rebuilt request is inside the try, so an IOException
                // from the network also ends here, and the original unsigned request is then sent.
                chain.proceed(chain.request())
            }
        }

        private fun createApi(baseUrl: String): ApiService {
            // Locking again on the same monitor is allowed because JVM monitors are reentrant, and
            // getApi already holds it on this path.
            return synchronized(lock) {
                // One client with one CookieStore serves every call. Connect, read and write each
                // time out after 30 seconds.
                val client = OkHttpClient.Builder()
                    .addInterceptor { addHeaders(it) }
                    .cookieJar(CookieStore())
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build()

                // Gson maps each JSON body to the declared BaseResponseModel type, and the
                // Response wrapper keeps the HTTP status for callers.
                Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiService::class.java)
            }
        }
    }
}
