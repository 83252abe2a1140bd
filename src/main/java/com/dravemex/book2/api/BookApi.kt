package com.dravemex.book2.api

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

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Every method here switches to Dispatchers.IO and wraps its single call in handleResponse with
 * the same message text. A new endpoint should keep both, so callers can invoke it from any
 * dispatcher.
 */
class BookApi : ApiStub() {
    /**
     * The token is wrapped by devTokenQuery rather than sent directly.
     */
    suspend fun addDeviceToken(token: String): BaseResponseModel<String> = withContext(Dispatchers.IO) {
        handleResponse("Have something error") { call.addDeviceToken(devTokenQuery(token)) }
    }

    suspend fun addInterest(interests: List<String>): BaseResponseModel<String> = withContext(Dispatchers.IO) {
        handleResponse("Have something error") { call.addInterest(InterestRequest(interests)) }
    }

    suspend fun bookViewed(bookId: String): BaseResponseModel<String> = withContext(Dispatchers.IO) {
        handleResponse("Have something error") { call.bookViewed(BookIDRequest(bookId)) }
    }

    suspend fun commentBookRequest(comment: String, requestId: String): BaseResponseModel<String> =
        withContext(Dispatchers.IO) {
            handleResponse("Have something error") {
                // The call takes requestId first and the body second, the reverse of this method's
                // parameter order.
                call.commentBookRequest(requestId, BookRequestCommentRequest(comment))
            }
        }

    suspend fun deleteBookRequest(requestId: String): BaseResponseModel<String> = withContext(Dispatchers.IO) {
        handleResponse("Have something error") { call.deleteBookRequest(requestId) }
    }

    suspend fun deleteReviewBook(bookId: String, reviewId: String): BaseResponseModel<String> =
        withContext(Dispatchers.IO) {
            handleResponse("Have something error") { call.deleteReviewBook(bookId, reviewId) }
        }

    suspend fun getBookDetail(bookId: String): BaseResponseModel<Book> = withContext(Dispatchers.IO) {
        handleResponse("Have something error") { call.getBookDetail(bookId) }
    }

    suspend fun getBookListened(userId: String): BaseResponseModel<List<Book>> = withContext(Dispatchers.IO) {
        handleResponse("Have something error") { call.getBookListened(userId) }
    }

    /**
     * isFromHome is passed through unchanged alongside the paging values.
     */
    suspend fun getBookRelated(bookId: String, isFromHome: Boolean, page: Int, limit: Int): BaseResponseModel<List<Book>> =
        withContext(Dispatchers.IO) {
            handleResponse("Have something error") { call.getBookRelated(bookId, isFromHome, page, limit) }
        }

    suspend fun getBookRequest(requestId: String): BaseResponseModel<BookRequestModel> = withContext(Dispatchers.IO) {
        handleResponse("Have something error") { call.getBookRequest(requestId) }
    }

    /**
     * page, limit and status are forwarded without range checks. Zero or negative values reach the
     * server as they are.
     */
    suspend fun getBookRequests(page: Int, limit: Int, status: Int): BaseResponseModel<List<BookRequestModel>> =
        withContext(Dispatchers.IO) {
            handleResponse("Have something error") { call.getBookRequests(page, limit, status) }
        }

    suspend fun getBookmarked(page: Int, limit: Int): BaseResponseModel<List<Bookmarked>> = withContext(Dispatchers.IO) {
        handleResponse("Have something error") { call.getBookmarked(page, limit) }
    }

    suspend fun getBooksByGenre(genreId: String, page: Int, limit: Int): BaseResponseModel<List<Book>> =
        withContext(Dispatchers.IO) {
            handleResponse("Have something error") { call.getBooksByGenre(genreId, page, limit) }
        }

    suspend fun getGenres(): BaseResponseModel<List<Genre>> = withContext(Dispatchers.IO) {
        handleResponse("Have something error") { call.getGenres() }
    }

    suspend fun getHomepage(): BaseResponseModel<List<HomeItem>> = withContext(Dispatchers.IO) {
        handleResponse("Have something error") { call.getHomepage() }
    }

    suspend fun getListenerLeaderBoard(): BaseResponseModel<List<ListenerLeaderBoard>> = withContext(Dispatchers.IO) {
        handleResponse("Have something error") { call.getListenerLeaderBoard() }
    }

    suspend fun getMeReviewByBookId(bookId: String): BaseResponseModel<Review> = withContext(Dispatchers.IO) {
        handleResponse("Have something error") { call.getMeReviewByBookId(bookId) }
    }

    suspend fun getRequestComments(requestId: String, page: Int, limit: Int): BaseResponseModel<List<CommentModel>> =
        withContext(Dispatchers.IO) {
            handleResponse("Have something error") { call.getRequestComments(requestId, page, limit) }
        }

    suspend fun getReviewListByBookId(bookId: String, page: Int, limit: Int): BaseResponseModel<List<Review>> =
        withContext(Dispatchers.IO) {
            handleResponse("Have something error") { call.getReviewListByBookId(bookId, page, limit) }
        }

    suspend fun getTeasingReviewListByBookId(bookId: String, page: Int, limit: Int): BaseResponseModel<List<Review>> =
        withContext(Dispatchers.IO) {
            handleResponse("Have something error") { call.getTeasingReviewListByBookId(bookId, page, limit) }
        }

    suspend fun getUserProfile(userId: String): BaseResponseModel<User> = withContext(Dispatchers.IO) {
        handleResponse("Have something error") { call.getUserProfile(userId) }
    }

    // A negative status and any other status are sent to different endpoints.
    suspend fun likeRequest(likeStatus: Int, requestId: String): BaseResponseModel<String> =
        if (likeStatus < 0) {
            // Only values below zero take this branch. Zero falls through to likeRequestAlt, the
            // same as any positive status.
            withContext(Dispatchers.IO) {
                handleResponse("Have something error") { call.likeRequest(requestId) }
            }
        } else {
            // This branch covers zero and every positive likeStatus. Changing the comparison to <=
            // 0 would move zero to the other endpoint.
            withContext(Dispatchers.IO) {
                handleResponse("Have something error") { call.likeRequestAlt(requestId) }
            }
        }

    suspend fun login(username: String, password: String, deviceId: String): BaseResponseModel<User> =
        withContext(Dispatchers.IO) {
            handleResponse("Have something error") { call.login(LoginRequest(username, password, deviceId)) }
        }

    suspend fun logout(): BaseResponseModel<String> = withContext(Dispatchers.IO) {
        handleResponse("Have something error") { call.logout() }
    }

    suspend fun recoverNewPassword(code: String, newPassword: String): BaseResponseModel<String> =
        withContext(Dispatchers.IO) {
            handleResponse("Have something error") {
                // The new password is sent in the field named password.
                call.recoverNewPassword(RecoverNewPasswordRequest(code = code, password = newPassword))
            }
        }

    /**
     * This builds the same RecoverVerifyRequest body as sendRecoverVerificationCode but goes to a
     * different endpoint, so the two are not interchangeable.
     */
    suspend fun recoverVerifyCode(email: String): BaseResponseModel<String> = withContext(Dispatchers.IO) {
        handleResponse("Have something error") { call.recoverVerifyCode(RecoverVerifyRequest(email)) }
    }

    suspend fun requestBook(title: String, description: String): BaseResponseModel<String> = withContext(Dispatchers.IO) {
        handleResponse("Have something error") {
            // The caller's description goes into the request field. The named arguments keep this
            // mapping independent of the constructor's order.
            call.requestBook(RequestBookRequest(request = description, title = title))
        }
    }

    suspend fun reviewBook(bookId: String, title: String, rating: Float, content: String): BaseResponseModel<Review> =
        withContext(Dispatchers.IO) {
            handleResponse("Have something error") {
                // The body comes first and bookId second, unlike this method's parameters.
                call.reviewBook(ReviewRequest(content = content, rating = rating, title = title), bookId)
            }
        }

    suspend fun searchBook(keyword: String, page: Int, limit: Int): BaseResponseModel<List<Book>> =
        withContext(Dispatchers.IO) {
            handleResponse("Have something error") { call.searchBook(keyword, page, limit) }
        }

    suspend fun sendFeedback(message: String, contact: String, type: Int): BaseResponseModel<String> =
        withContext(Dispatchers.IO) {
            handleResponse("Have something error") {
                call.sendFeedback(FeedbackRequest(contact = contact, message = message, type = type))
            }
        }

    suspend fun sendRecoverVerificationCode(email: String): BaseResponseModel<String> = withContext(Dispatchers.IO) {
        handleResponse("Have something error") { call.sendRecoverVerificationCode(RecoverVerifyRequest(email)) }
    }

    suspend fun signup(name: String, email: String, password: String, phone: String, code: String): BaseResponseModel<String> =
        withContext(Dispatchers.IO) {
            handleResponse("Have something error") {
                // The name parameter is sent as displayName.
                call.signup(
                    SignupRequest(
                        email = email,
                        password = password,
                        phone = phone,
                        displayName = name,
                        code = code
                    )
                )
            }
        }

    /**
     * The three time values are forwarded as given. Nothing here checks that endTime is at least
     * startTime or that duration matches their difference.
     */
    suspend fun trackListening(
        bookId: String,
        startTime: Long,
        endTime: Long,
        duration: Long
    ): BaseResponseModel<String> = withContext(Dispatchers.IO) {
        handleResponse("Have something error") {
            call.trackListening(
                TrackListeningRequest(
                    startTime = startTime,
                    endTime = endTime,
                    duration = duration,
                    bookId = bookId
                )
            )
        }
    }

    suspend fun updateAvatar(file: File): BaseResponseModel<User> = withContext(Dispatchers.IO) {
        handleResponse("Have something error") {
            // The media type is always image/jpeg, whatever the file's extension or real contents.
            // The body reads the file only when the request is written, so the file must stay in
            // place until the call finishes.
            val requestBody = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
            // The server sees the form field name "file" and the local file name as the upload's
            // filename. The part is built inside the handleResponse block, so building it also
            // runs on the IO dispatcher.
            val part = MultipartBody.Part.createFormData("file", file.name, requestBody)
            call.updateAvatar(part)
        }
    }

    suspend fun updatePassword(oldPassword: String, newPassword: String): BaseResponseModel<String> =
        withContext(Dispatchers.IO) {
            handleResponse("Have something error") {
                // The arguments are positional, with newPassword first and oldPassword second.
                // Swapping them would send each password in the other's slot.
                call.updatePassword(UpdatePasswordRequest(newPassword, oldPassword))
            }
        }

    suspend fun updateUserDisplayName(displayName: String): BaseResponseModel<User> = withContext(Dispatchers.IO) {
        handleResponse("Have something error") { call.updateUserDisplayName(DisplayName(displayName)) }
    }
}
