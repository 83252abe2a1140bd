/*
 * Gives subclasses one entry point to every network call. The nested Calls object maps each
 * request class or argument list onto its call function or caller object. handleResponse runs one
 * such suspend call and, if the result failed with a blank message, writes the caller's default
 * text into it. Successful results, and results that already carry server text, pass through
 * unchanged. The small request classes at the end only carry fields that Calls unpacks into
 * positional arguments.
 */
package com.dravemex.book2.api

import com.dravemex.book2.repository.model.BaseResponseModel
import java.io.File

/**
 * BookApi's base. Each `call` member hands its request to the matching *Call / *Caller file, which
 * builds the wire body (encrypting credentials), runs the ApiService request and folds HTTP and
 * transport failures into the returned model. Those files get no default message here;
 * handleResponse supplies the caller's one when a failure is left without text.
 */
open class ApiStub {
    /**
     * Exposes the Calls singleton to subclasses, so they can write call.login(...) and the like
     * without naming the object.
     */
    protected val call = Calls

    protected suspend fun <T> handleResponse(
        defaultMessage: String,
        block: suspend () -> BaseResponseModel<T>
    ): BaseResponseModel<T> = block().also {
        // Runs the block once and patches only a failed, blank-message result. For example,
        // isSuccessful false with an empty message leaves with defaultMessage, while a successful
        // result keeps its empty message.
        if (!it.status.isSuccessful && it.status.message.isNullOrBlank()) it.status.message = defaultMessage
    }

    /** The FCM token travels as the "fcm_token" body key, which AddDeviceTokenCall writes. */
    protected fun devTokenQuery(token: String): String = token

    /**
     * Every member passes null as the call's own default message, so a failure with no text from
     * any source stays empty until handleResponse fills it.
     */
    object Calls {
        suspend fun addDeviceToken(token: String) = com.dravemex.book2.api.addDeviceToken(null, token)
        suspend fun addInterest(request: InterestRequest) = com.dravemex.book2.api.addInterest(null, request.interests)
        suspend fun bookViewed(request: BookIDRequest) = BookViewedCall(null, request.bookId).invoke()
        suspend fun commentBookRequest(requestId: String, request: BookRequestCommentRequest) =
            CommentBookCaller(null, request.comment, requestId).invoke()
        suspend fun deleteBookRequest(requestId: String) = deleteBookRequestCall(null, requestId)
        suspend fun deleteReviewBook(bookId: String, reviewId: String) = deleteReviewBookCall(null, bookId, reviewId)
        suspend fun getBookDetail(bookId: String) = BookDetailCall(null, bookId).invoke()
        suspend fun getBookListened(userId: String) = BookListenedCall(null, userId).invoke()
        suspend fun getBookRelated(bookId: String, byAuthor: Boolean, page: Int, limit: Int) =
            BookRelatedCaller(null, bookId, byAuthor, page, limit).invoke()
        suspend fun getBookRequest(requestId: String) = getBookRequestCall(null, requestId)
        /**
         * Page, limit and status are forwarded with no range check, so whatever the server accepts
         * applies.
         */
        suspend fun getBookRequests(page: Int, limit: Int, status: Int) = GetBookRequestsCall(null, page, limit, status).invoke()
        suspend fun getBookmarked(page: Int, limit: Int) = GetBookmarkedCall(null, page, limit).invoke()
        suspend fun getBooksByGenre(genre: String, page: Int, limit: Int) = BooksByGenreCall.invoke(null, genre, page, limit)
        suspend fun getGenres() = com.dravemex.book2.api.getGenres(null)
        suspend fun getHomepage() = GetHomepageCall(null).invoke()
        suspend fun getListenerLeaderBoard() = GetListenerLeaderBoardCall(null).invoke()
        suspend fun getMeReviewByBookId(bookId: String) = MeReviewCaller(null, bookId).invoke()
        suspend fun getRequestComments(requestId: String, page: Int, limit: Int) = getRequestCommentsCall(null, requestId, page, limit)
        suspend fun getReviewListByBookId(bookId: String, page: Int, limit: Int) = ReviewListCall(null, bookId, page, limit).invoke()
        suspend fun getTeasingReviewListByBookId(bookId: String, page: Int, limit: Int) =
            TeasingReviewListCall(null, bookId, page, limit).invoke()
        suspend fun getUserProfile(userId: String) = UserProfileCall(null, userId).invoke()
        suspend fun unlikeRequest(requestId: String) = UnlikeRequestCaller(null, requestId).invoke()
        suspend fun likeRequest(requestId: String) = LikeRequestCaller(null, requestId).invoke()
        /**
         * username, password and sign go to loginCall positionally, in that order.
         */
        suspend fun login(request: LoginRequest) = loginCall(null, request.username, request.password, request.sign)
        suspend fun logout() = LogoutCall(null).invoke()
        suspend fun recoverNewPassword(request: RecoverNewPasswordRequest) =
            RecoverNewPasswordCall.invoke(null, request.code, request.password)
        /**
         * orEmpty sends an empty string when code is null instead of failing. The same request
         * class serves sendRecoverVerificationCode through its email field.
         */
        suspend fun recoverVerifyCode(request: RecoverVerifyRequest) = RecoverVerifyCodeCall.invoke(null, request.code.orEmpty())
        suspend fun requestBook(request: RequestBookRequest) = com.dravemex.book2.api.requestBook(null, request.request, request.title)
        /**
         * ReviewRequest declares content, rating and id, but they are passed as id, rating and
         * content, followed by bookId.
         */
        suspend fun reviewBook(request: ReviewRequest, bookId: String) =
            ReviewBookCall(null, request.id, request.rating, request.content, bookId).invoke()
        suspend fun searchBook(keyword: String, page: Int, limit: Int) = SearchBookCaller(null, keyword, page, limit).invoke()
        suspend fun sendFeedback(request: FeedbackRequest) = SendFeedbackCaller(null, request.message, request.type, request.bookId).invoke()
        suspend fun sendRecoverVerificationCode(request: RecoverVerifyRequest) =
            sendRecoverVerificationCodeCall(null, request.email.orEmpty())
        suspend fun signup(request: SignupRequest) =
            SignupCall(null, request.displayName, request.email, request.password, request.avatar, request.provider).invoke()
        suspend fun trackListening(request: TrackListeningRequest) = TrackListeningCall(
            null, request.currentPos, request.currentAudioIndex, request.timestamp, request.bookId
        ).invoke()
        suspend fun updateAvatar(file: File) = UpdateAvatarCaller(null, file).invoke()
        /**
         * UpdatePasswordRequest declares newPassword first, but the old password is passed first
         * here.
         */
        suspend fun updatePassword(request: UpdatePasswordRequest) = updatePasswordCall(null, request.oldPassword, request.newPassword)
        suspend fun updateUserDisplayName(request: DisplayName) = UpdateDisplayNameCall(null, request.displayName).invoke()
    }
}

class InterestRequest(val interests: List<String>)
class BookIDRequest(val bookId: String)
class BookRequestCommentRequest(val comment: String)
class LoginRequest(val username: String, val password: String, val sign: String)
class RecoverNewPasswordRequest(val code: String, val password: String)
/**
 * Calls reads email when sending the code and code when verifying it, so each use needs only one
 * field set.
 */
class RecoverVerifyRequest(val email: String? = null, val code: String? = null)
class RequestBookRequest(val request: String, val title: String)
class ReviewRequest(val content: String, val rating: Float, val id: String?)
class FeedbackRequest(val bookId: String?, val message: String, val type: Int)
class SignupRequest(val email: String, val password: String, val avatar: String?, val displayName: String, val provider: String?)
class TrackListeningRequest(val currentPos: Long, val currentAudioIndex: Long, val timestamp: Long, val bookId: String)
class UpdatePasswordRequest(val newPassword: String, val oldPassword: String)
class DisplayName(val displayName: String)
