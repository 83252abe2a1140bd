/*
 * Exposes the app's server calls as suspend functions. Each one switches to the IO dispatcher with
 * withContext, builds a request object from its arguments where needed, and passes a lambda
 * calling the matching method on the inherited call member to handleResponse, along with the
 * message "Have something error". Every function returns a BaseResponseModel wrapping the expected
 * model, so callers see one result shape for every endpoint. The class holds no state of its own
 * and enforces no order between calls.
 */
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

/**
 * Extends ApiStub, which supplies both call and handleResponse; BookApi declares no fields, so
 * everything that varies per request comes from the function arguments.
 */
class BookApi : ApiStub() {
    /**
     * withContext(Dispatchers.IO) moves the work off the caller's dispatcher and resumes the
     * caller with the result, so these functions can be called from a coroutine on the main
     * thread.
     */
    suspend fun addDeviceToken(token: String): BaseResponseModel<String> = withContext(Dispatchers.IO) {
        // The token is passed through devTokenQuery before it reaches the call, not sent as the
        // raw string. The call goes to handleResponse as a lambda, so this function only builds
        // the request.
        handleResponse("Have something error") { call.addDeviceToken(devTokenQuery(token)) }
    }

    /**
     * The whole list goes into one InterestRequest. An empty list is still sent, because nothing
     * here checks its size.
     */
    suspend fun addInterest(interests: List<String>): BaseResponseModel<String> = withContext(Dispatchers.IO) {
        handleResponse("Have something error") { call.addInterest(InterestRequest(interests)) }
    }

    /**
     * The id is wrapped in a BookIDRequest object rather than handed to the call as a bare string.
     */
    suspend fun bookViewed(bookId: String): BaseResponseModel<String> = withContext(Dispatchers.IO) {
        handleResponse("Have something error") { call.bookViewed(BookIDRequest(bookId)) }
    }

    /**
     * The parameters arrive as comment then requestId, but the call takes requestId first. Both
     * are String, so swapping them at a call site compiles without complaint.
     */
    suspend fun commentBookRequest(comment: String, requestId: String): BaseResponseModel<String> =
        withContext(Dispatchers.IO) {
            handleResponse("Have something error") {
                // Only the comment text is wrapped in BookRequestCommentRequest; requestId is
                // passed to the call as a separate argument.
                call.commentBookRequest(requestId, BookRequestCommentRequest(comment))
            }
        }

    suspend fun deleteBookRequest(requestId: String): BaseResponseModel<String> = withContext(Dispatchers.IO) {
        handleResponse("Have something error") { call.deleteBookRequest(requestId) }
    }

    /**
     * Both ids are forwarded in the same order as the parameters, bookId first.
     */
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
     * byAuthor is passed through unchanged alongside the paging values: true asks for the author's
     * other books, false for related ones.
     */
    suspend fun getBookRelated(bookId: String, byAuthor: Boolean, page: Int, limit: Int): BaseResponseModel<List<Book>> =
        withContext(Dispatchers.IO) {
            handleResponse("Have something error") { call.getBookRelated(bookId, byAuthor, page, limit) }
        }

    suspend fun getBookRequest(requestId: String): BaseResponseModel<BookRequestModel> = withContext(Dispatchers.IO) {
        handleResponse("Have something error") { call.getBookRequest(requestId) }
    }

    /**
     * status is an Int forwarded unchanged next to the paging values; this function neither
     * validates nor maps it.
     */
    suspend fun getBookRequests(page: Int, limit: Int, status: Int): BaseResponseModel<List<BookRequestModel>> =
        withContext(Dispatchers.IO) {
            handleResponse("Have something error") { call.getBookRequests(page, limit, status) }
        }

    /**
     * Paging arguments are forwarded as given. Zero or negative page or limit values are not
     * checked here and reach the call unchanged.
     */
    suspend fun getBookmarked(page: Int, limit: Int): BaseResponseModel<List<Bookmarked>> = withContext(Dispatchers.IO) {
        handleResponse("Have something error") { call.getBookmarked(page, limit) }
    }

    suspend fun getBooksByGenre(genreId: String, page: Int, limit: Int): BaseResponseModel<List<Book>> =
        withContext(Dispatchers.IO) {
            handleResponse("Have something error") { call.getBooksByGenre(genreId, page, limit) }
        }

    /**
     * The call takes no arguments, so there is no paging or filtering at this level.
     */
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

    /**
     * The same pass-through paging applies here, with requestId selecting the request whose
     * comments are listed.
     */
    suspend fun getRequestComments(requestId: String, page: Int, limit: Int): BaseResponseModel<List<CommentModel>> =
        withContext(Dispatchers.IO) {
            handleResponse("Have something error") { call.getRequestComments(requestId, page, limit) }
        }

    suspend fun getReviewListByBookId(bookId: String, page: Int, limit: Int): BaseResponseModel<List<Review>> =
        withContext(Dispatchers.IO) {
            handleResponse("Have something error") { call.getReviewListByBookId(bookId, page, limit) }
        }

    /**
     * The arguments are the same as in getReviewListByBookId, but they go to a separate call,
     * getTeasingReviewListByBookId.
     */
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
            // Only values below zero take this branch. Zero falls through to likeRequest, the
            // same as any positive status.
            withContext(Dispatchers.IO) {
                // For example, a likeStatus of -1 reaches unlikeRequest with only requestId. The
                // status value itself is never sent on either branch.
                handleResponse("Have something error") { call.unlikeRequest(requestId) }
            }
        } else {
            withContext(Dispatchers.IO) {
                // Statuses 0 and 1 both land here and produce the same request.
                handleResponse("Have something error") { call.likeRequest(requestId) }
            }
        }

    suspend fun login(username: String, password: String, sign: String): BaseResponseModel<User> =
        withContext(Dispatchers.IO) {
            // sign travels in LoginRequest beside the credentials; nothing here checks or derives
            // it.
            handleResponse("Have something error") { call.login(LoginRequest(username, password, sign)) }
        }

    suspend fun logout(): BaseResponseModel<String> = withContext(Dispatchers.IO) {
        handleResponse("Have something error") { call.logout() }
    }

    suspend fun recoverNewPassword(code: String, newPassword: String): BaseResponseModel<String> =
        withContext(Dispatchers.IO) {
            handleResponse("Have something error") {
                // Named arguments map newPassword onto the field called password, so the field
                // order in RecoverNewPasswordRequest does not matter here.
                call.recoverNewPassword(RecoverNewPasswordRequest(code = code, password = newPassword))
            }
        }

    /**
     * This sends the emailed code in the RecoverVerifyRequest that sendRecoverVerificationCode fills
     * with the email, and goes to a different endpoint, so the two are not interchangeable.
     */
    suspend fun recoverVerifyCode(code: String): BaseResponseModel<String> = withContext(Dispatchers.IO) {
        handleResponse("Have something error") { call.recoverVerifyCode(RecoverVerifyRequest(code = code)) }
    }

    suspend fun requestBook(title: String, description: String): BaseResponseModel<String> = withContext(Dispatchers.IO) {
        handleResponse("Have something error") {
            // The description is stored in the field named request, not in a field named
            // description; title keeps its own name.
            call.requestBook(RequestBookRequest(request = description, title = title))
        }
    }

    /**
     * reviewId may be null and is forwarded as id inside ReviewRequest. bookId travels as a second
     * argument after the request body.
     */
    suspend fun reviewBook(reviewId: String?, bookId: String, rating: Float, content: String): BaseResponseModel<Review> =
        withContext(Dispatchers.IO) {
            handleResponse("Have something error") {
                call.reviewBook(ReviewRequest(content = content, rating = rating, id = reviewId), bookId)
            }
        }

    suspend fun searchBook(keyword: String, page: Int, limit: Int): BaseResponseModel<List<Book>> =
        withContext(Dispatchers.IO) {
            handleResponse("Have something error") { call.searchBook(keyword, page, limit) }
        }

    /**
     * bookId may be null and is forwarded as it is. type is an Int passed through without checks.
     */
    suspend fun sendFeedback(message: String, bookId: String?, type: Int): BaseResponseModel<String> =
        withContext(Dispatchers.IO) {
            handleResponse("Have something error") {
                call.sendFeedback(FeedbackRequest(bookId = bookId, message = message, type = type))
            }
        }

    suspend fun sendRecoverVerificationCode(email: String): BaseResponseModel<String> = withContext(Dispatchers.IO) {
        handleResponse("Have something error") { call.sendRecoverVerificationCode(RecoverVerifyRequest(email)) }
    }

    /**
     * The name parameter becomes displayName in SignupRequest. provider and avatar may be null and
     * are forwarded as they are.
     */
    suspend fun signup(provider: String?, name: String, email: String, password: String, avatar: String?): BaseResponseModel<String> =
        withContext(Dispatchers.IO) {
            handleResponse("Have something error") {
                call.signup(
                    SignupRequest(
                        email = email,
                        password = password,
                        avatar = avatar,
                        displayName = name,
                        provider = provider
                    )
                )
            }
        }

    /**
     * The position (ms), chapter index and timestamp (epoch ms) are forwarded as given; -1 means
     * none.
     */
    suspend fun trackListening(
        bookId: String,
        currentPos: Long,
        currentAudioIndex: Long,
        timestamp: Long
    ): BaseResponseModel<String> = withContext(Dispatchers.IO) {
        // All four values are passed by name, so the parameter order here does not have to match
        // the fields of TrackListeningRequest. No range check is made on position or index.
        handleResponse("Have something error") {
            call.trackListening(
                TrackListeningRequest(
                    currentPos = currentPos,
                    currentAudioIndex = currentAudioIndex,
                    timestamp = timestamp,
                    bookId = bookId
                )
            )
        }
    }

    /**
     * Unlike most calls here, the result wraps a User rather than a String.
     */
    suspend fun updateAvatar(file: File): BaseResponseModel<User> = withContext(Dispatchers.IO) {
        handleResponse("Have something error") {
            // UpdateAvatarCaller builds the multipart part from the file. It reads the file only
            // when the request is written, so the file must stay in place until the call finishes.
            call.updateAvatar(file)
        }
    }

    suspend fun updatePassword(oldPassword: String, newPassword: String): BaseResponseModel<String> =
        withContext(Dispatchers.IO) {
            handleResponse("Have something error") {
                // UpdatePasswordRequest is built positionally with newPassword first and
                // oldPassword second, the reverse of this function's parameters. Reordering either
                // side would silently swap the two passwords.
                call.updatePassword(UpdatePasswordRequest(newPassword, oldPassword))
            }
        }

    /**
     * The plain string is wrapped in DisplayName before sending, and the result wraps the User
     * model rather than a String.
     */
    suspend fun updateUserDisplayName(displayName: String): BaseResponseModel<User> = withContext(Dispatchers.IO) {
        handleResponse("Have something error") { call.updateUserDisplayName(DisplayName(displayName)) }
    }
}
