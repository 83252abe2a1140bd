/*
 * Holds the state of a book detail screen and loads it as a chain of coroutines on viewModelScope.
 * The chain runs book detail, then (first load only) the user's own review, teaser reviews, books
 * by the same author and related books, and each step starts the next whether or not it succeeded.
 * Each loader has a boolean in-flight flag and returns early while it is set. Results go out
 * through LiveData. Cached user fields from AppRepo and AudioRepo (listening position, bookmark,
 * download state, audios) are laid over server data so local progress survives a refresh. bookData
 * must be set, as onBookLoaded does, before the loaders have an id to work with.
 */
package com.dravemex.book2.screen.bookDetail

import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.firebase.dynamiclinks.ktx.androidParameters
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.dynamiclinks.ktx.googleAnalyticsParameters
import com.google.firebase.dynamiclinks.ktx.navigationInfoParameters
import com.google.firebase.dynamiclinks.ktx.shortLinkAsync
import com.google.firebase.dynamiclinks.ktx.socialMetaTagParameters
import com.google.firebase.ktx.Firebase
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.SApplication
import com.dravemex.book2.booklist.MessageViewModel
import com.dravemex.book2.common.ext.isNotSuccess
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.common.constants.DownloadStatus
import com.dravemex.book2.common.constants.RefreshState
import com.dravemex.book2.dispatcher.BaseEvent as EventData
import com.dravemex.book2.dispatcher.KtEventDispatcher as EventDispatcher
import com.dravemex.book2.dispatcher.command.CommandAction
import com.dravemex.book2.dispatcher.command.BaseCommandEvent as ConsumableEvent
import com.dravemex.book2.repository.db.AppRepo
import com.dravemex.book2.repository.db.AudioRepo
import com.dravemex.book2.repository.model.Book
import com.dravemex.book2.repository.model.Review
import com.dravemex.book2.util.RemoteConfigValues
import com.dravemex.book2.worker.BookWorkScheduler
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch

class BookDetailViewModel : MessageViewModel() {

    /**
     * Last short link produced by share(); it is only assigned when the link task succeeds.
     */
    var shareLink: String? = null
    /**
     * Each of these flags guards its matching fetch so that a second call returns early while the
     * first is still running.
     */
    var bookDetailLoading = false
    var relatedBookLoading = false
    var authorBooksLoading = false
    var meReviewLoading = false
    var reviewsLoading = false

    var isEbookDownloading = false

    /**
     * Stays true until the first fetchBookDetail finishes; it decides whether REFRESHING is shown
     * and whether the review chain is started.
     */
    var initialLoad = true

    val bookData = MutableLiveData<Book>()

    val relatedBooks = MutableLiveData<List<Book>>()

    val authorBooks = MutableLiveData<List<Book>>()

    val meReview = MutableLiveData<Review?>()

    val reviews = MutableLiveData<List<Review>>()

    /**
     * Used only by share(), which moves it from LOADING to DONE; fetchBookDetail reports through
     * loadState instead.
     */
    val loadingState = MutableLiveData<RefreshState>(RefreshState.NONE)

    init {
        // Started at construction so matching events are handled for the whole life of the view
        // model, until viewModelScope is cancelled.
        subscribeDownloadSubject()
    }

    private fun fetchMeReview() {
        if (meReviewLoading) {
            return
        }

        viewModelScope.launch {

            // A blank id skips the request but still calls fetchReviews, so the rest of the chain
            // runs.
            val bookId = bookData.value?.id
            if (bookId.isNullOrBlank()) {
                fetchReviews()
                return@launch
            }

            meReviewLoading = true
            val response = repository.getMeReviewByBookId(bookId)
            meReviewLoading = false
            // A failed request clears any earlier review rather than keeping stale data.
            if (response.status.isSuccessful) {
                meReview.value = response.data
            } else {
                meReview.value = null
            }

            fetchReviews()

        }

    }

    /**
     * Last link of the chain; it makes the same repository call as fetchBookByAuthor but passes
     * false as the second argument, and a null result keeps the previous list.
     */
    private fun fetchRelatedBook() {
        if (relatedBookLoading) {
            return
        }

        relatedBookLoading = true

        viewModelScope.launch {
            val id = bookData.value?.id
            if (id == null) {
                relatedBookLoading = false
                return@launch
            }

            val response = repository.getBookRelated(id, false, 0, 8)

            if (response.data != null) {
                relatedBooks.value = response.data!!
            }

            relatedBookLoading = false

        }

    }

    private fun fetchReviews() {
        if (reviewsLoading) {
            return
        }


        viewModelScope.launch {
            val bookId = bookData.value?.id
            if (bookId.isNullOrBlank()) {
                fetchBookByAuthor()
                return@launch
            }

            // No network call when the book has no ratings; for example, a total of 0 goes
            // straight to fetchBookByAuthor and leaves reviews unchanged.
            val total = bookData.value?.rating?.total
            if (total == null || total == 0) {
                fetchBookByAuthor()
                return@launch
            }

            reviewsLoading = true

            val response = repository.getTeasingReviewListByBookId(bookId, 0, 3)
            reviewsLoading = false
            // A failed or empty response publishes an empty list so the screen drops old reviews.
            if (response.status.isSuccessful && response.data != null) {
                reviews.value = response.data!!
            } else {
                reviews.value = arrayListOf()
            }

            fetchBookByAuthor()

        }


    }

    /**
     * Reports a view at most once per session id set. If SessionManager or its set is null, the
     * view is reported every time and nothing is stored.
     */
    private fun recordBookViewed(bookId: String) {
        viewModelScope.launch {
            val viewedBookIds = SessionManager.getInstance()?.viewedBookIds


            if (viewedBookIds != null) {
                // check history exist or not
                if (viewedBookIds.contains(bookId)) {
                    return@launch
                }
            }

            // record the view
            repository.bookViewed(bookId)

            // add book id to user session
            SessionManager.getInstance()?.viewedBookIds?.add(bookId)
        }

    }

    private fun subscribeDownloadSubject() {
        viewModelScope.launch {
            // download events
            EventDispatcher.getChannel(101).consumeEach { data ->
                if (data is EventData && data.getId() != null && data.getId() == bookData.value?.id) {
                    mergeWithCache()
                }

            }
        }
    }

    /**
     * Fetches books for the same author and then always continues to fetchRelatedBook, even when
     * the id is missing or the response has no data.
     */
    private fun fetchBookByAuthor() {

        if (authorBooksLoading) {
            return
        }

        authorBooksLoading = true

        viewModelScope.launch {
            val id = bookData.value?.id
            if (id == null) {
                authorBooksLoading = false
                return@launch
            }

            val response = repository.getBookRelated(id, true, 0, 8)

            if (response.data != null) {
                authorBooks.value = response.data!!
            }

            authorBooksLoading = false

            fetchRelatedBook()
        }

    }


    /**
     * The id of the book already shown takes priority over the argument. The response is then
     * handled in one of three ways: it fills an empty bookData, it is dropped in favour of
     * re-applying cache when it has no data, or it is merged with cached user fields.
     */
    private fun fetchBookDetail(bookId: String?) {

        if (bookDetailLoading) {
            return
        }
        bookDetailLoading = true

        if (initialLoad) {
            loadState.value = RefreshState.REFRESHING
        }

        viewModelScope.launch {
            val refId = bookData.value?.id ?: bookId
            if (refId == null) {
                bookDetailLoading = false
                initialLoad = false
                loadState.value = RefreshState.NONE
                return@launch
            }

            // The view is recorded before the detail request, so it counts even if the request
            // fails.
            recordBookViewed(refId)

            val response = repository.getBookDetail(refId)

            when {
                // With no current book, a null response leaves bookData null; the chain started
                // below then finds no id at each step and ends.
                bookData.value == null -> {
                    // bookData is currently empty
                    if (response.data != null) {
                        bookData.value = response.data!!
                    }
                }
                // In this branch cache also supplies description and duration, which the
                // fresh-data branch takes from the server.
                response.data == null -> {

                    // if data return is null -> keep existing user data

                    // get book data from cache
                    val currentBook =
                        AppRepo.getBookById(refId)

                    if (currentBook != null) {
                        // tracking value
                        bookData.value?.listeningAudioIndex = currentBook.listeningAudioIndex

                        // tracking value
                        bookData.value?.listeningCurrentDuration =
                            currentBook.listeningCurrentDuration

                        // description
                        bookData.value?.description = currentBook.description

                        // duration value
                        bookData.value?.duration = currentBook.duration


                        // bookmarked value
                        bookData.value?.bookmarked = currentBook.bookmarked
                        // Fields were changed in place, which does not notify observers;
                        // reassigning the same object makes LiveData emit.
                        bookData.value = bookData.value
                    }

                    if (response.status.message.isNotSuccess()) {
                        messages.value =
                            ConsumableEvent(CommandAction.SHOW_TOAST, response.status.message)
                    }

                }
                else -> {

                    // if data updated -> keep existing user data, only change what in respond
                    val currentBook =
                        AppRepo.getBookById(refId)
                    // Local listening position, bookmark and download state override the server
                    // copy, so a refresh does not lose user progress.
                    if (currentBook != null) {
                        // tracking value
                        response.data!!.listeningAudioIndex = currentBook.listeningAudioIndex

                        // tracking value
                        response.data!!.listeningCurrentDuration =
                            currentBook.listeningCurrentDuration
                        // bookmarked value
                        response.data!!.bookmarked = currentBook.bookmarked

                        // download state
                        response.data!!.downloadState = currentBook.downloadState


                    }

                    // merge with data in cache
                    val audios = AudioRepo.getInstance()!!.getAudiosByBookId(refId)
                    // An empty or null cached audio list keeps the server audios.
                    if (audios != null && audios.isNotEmpty()) {
                        response.data!!.audios = audios
                    }


                    // update data
                    bookData.value = response.data!!
                }
            }


            bookDetailLoading = false
            // The review chain starts only after the first detail load; later refreshes reload
            // only the book itself.
            if (initialLoad) {
                initialLoad = false
                fetchMeReview()
            }

            loadState.value = RefreshState.NONE
        }

    }

    /**
     * Re-applies cached user fields to the current book. When the book is absent from AppRepo, the
     * bookmark is cleared and the download state is reset to none.
     */
    fun mergeWithCache() {
        viewModelScope.launch {
            val id = bookData.value?.id ?: return@launch
            val currentBook =
                AppRepo.getBookById(id)
            if (currentBook == null) {
                bookData.value?.bookmarked = null
                bookData.value?.downloadState = DownloadStatus.none
                bookData.value = bookData.value
                return@launch
            }
            // merge with data in cache
            val audios = AudioRepo.getInstance()!!.getAudiosByBookId(id)
            // Cached audios replace the current ones only when the cache has at least one.
            if (audios != null && audios.isNotEmpty()) {
                bookData.value?.audios = audios

            }

            bookData.value?.listeningAudioIndex = currentBook.listeningAudioIndex
            bookData.value?.listeningCurrentDuration = currentBook.listeningCurrentDuration
            bookData.value?.bookmarked = currentBook.bookmarked

            bookData.value?.downloadState = currentBook.downloadState

            bookData.value = bookData.value
        }
    }

    fun onBookLoaded(it: Book?) {
        // A null book is ignored, so nothing is merged or refreshed.
        if (it == null) return

        // Set at once: the merge and refresh launched next read it (postValue left them a null book).
        bookData.value = it
        mergeWithCache()
        refreshBookDetail()
    }

    /**
     * Not started by init, so a caller must start it for bookmark changes made elsewhere to reach
     * this screen.
     */
    fun subscribeBookmarkEvent() {
        viewModelScope.launch {
            // bookmark events
            EventDispatcher.getChannel(103).consumeEach { data ->

                if (bookData.value == null) {
                    return@consumeEach
                }

                if (data !is EventData) {
                    return@consumeEach
                }

                if (bookData.value?.id != data.getId()) {
                    return@consumeEach
                }

                // The event value is expected to be an Int and becomes the bookmarked flag;
                // observers are then notified by reassignment.
                bookData.value?.bookmarked = data.getValue() as Int
                bookData.value = bookData.value
            }
        }
    }

    fun setMeReview(result: Review?) {
        meReview.value = result
    }


    /**
     * Returns the launched Job so the caller can wait on it, or null when no book is loaded. A
     * book already bookmarked with value 1 is left alone.
     */
    fun bookmark(): Job? {
        if (bookData.value == null) {
            return null
        }

        return viewModelScope.launch {

            try {
                if (bookData.value?.bookmarked == 1) {
                    return@launch
                }

                // The local store is written before the in-memory flag. If it throws, the
                // exception is printed and swallowed, and bookmarked stays unchanged.
                AppRepo.bookmarkBook(bookData.value!!, -1L, -1L)

                bookData.value?.bookmarked = 1
                bookData.value = bookData.value

                BookWorkScheduler
                    .enqueueTrackUserData(SApplication.instance, bookData.value!!.id, -1L, -1L)

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }


    /**
     * Removes the review from the screen and shows the toast before the delete request runs; the
     * request's result is not checked.
     */
    fun deleteMeReview() {

        val reviewId = meReview.value?.id
        if (reviewId.isNullOrBlank()) {
            return
        }

        if (bookData.value?.id == null) return

        // update data instantly without user wating
        meReview.value = null
        messages.value = ConsumableEvent(CommandAction.SHOW_TOAST, R.string.message_delete_posted)

        viewModelScope.launch {
            repository.deleteReviewBook(bookData.value!!.id, reviewId)
        }


    }

    fun share() {
        if (SApplication.instance == null) {
            return
        }

        loadingState.value = RefreshState.LOADING

        // A blank image uses the remote-config placeholder. A null image is passed to Uri.parse,
        // and any exception it throws also falls back to the placeholder.
        val imageUri = try {
            if (bookData.value?.image?.isBlank() == true) {
                Uri.parse(RemoteConfigValues.coverPlaceholderUrl)
            } else {
                Uri.parse(bookData.value?.image)
            }

        } catch (e: Exception) {
            Uri.parse(RemoteConfigValues.coverPlaceholderUrl)
        }

        // Builds a short dynamic link carrying the book id, analytics parameters and social
        // preview tags; completion is handled asynchronously on the listener below.
        Firebase.dynamicLinks.shortLinkAsync {
            link = Uri.parse("https://app.library.example/?item_id=${bookData.value?.id}")
            domainUriPrefix = RemoteConfigValues.dynamicLinkUrl

            // Open links with this app on Android
            androidParameters(SApplication.instance!!.packageName) {

            }


            googleAnalyticsParameters {
                source = "inapp"
                medium = "share"
                campaign = "user_share_item_${bookData.value?.id}"
                content = "item_${bookData.value?.title}"
            }


            // Set parameters
            socialMetaTagParameters {
                title = "Free Audiobooks: ${bookData.value?.title}"
                description = "Unlimited huge audiobooks collection by free. Download Now!"
                imageUrl = imageUri
            }

            navigationInfoParameters { forcedRedirectEnabled = true }

        }.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // On failure, shareLink is not reassigned.
                shareLink = task.result.shortLink?.toString()
            }

            // Shown whenever no usable link is held after the task completes.
            if (shareLink.isNullOrBlank()) {
                showToast("Have something error, please try again later!")
            }
            // Moves the state to DONE only from LOADING, so a state set elsewhere in the meantime
            // is not overwritten.
            if (loadingState.value == RefreshState.LOADING) {
                loadingState.value = RefreshState.DONE
            }
        }
    }

    /**
     * Uses the current book's id; with no book loaded the id is null, and fetchBookDetail resets
     * its state without making a request.
     */
    fun refreshBookDetail() {
        fetchBookDetail(bookData.value?.id)
    }


}
