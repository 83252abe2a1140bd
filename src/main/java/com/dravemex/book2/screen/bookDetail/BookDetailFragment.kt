/*
 * Shows one book's detail screen as a RecyclerView list and routes every row tap to playback,
 * ebook reading or download, reviews, genre or related-book navigation, sharing and feedback.
 * prepareViews seeds BookDetailViewModel with the book from the arguments, and loadData wires its
 * LiveData streams into DetailAdapter and the header, so the screen redraws whenever the view
 * model publishes. Playback state comes from PlayerViewModel and MediaService.currentBook, and
 * ebook downloads run as unique WorkManager jobs keyed by the book's tag, whose progress is
 * observed to open the file once it finishes. The adapter outlives each view and is detached in
 * onDestroyView, then reattached in initListeners.
 */
package com.dravemex.book2.screen.bookDetail

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ads.InterstitialManager
import com.dravemex.book2.booklist.BaseFragment
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.common.constants.RefreshState
import com.dravemex.book2.common.ext.StartActivityAction
import com.dravemex.book2.common.ext.getActionBarHeight
import com.dravemex.book2.common.ext.getAppName
import com.dravemex.book2.common.ext.getPlayStoreUrl
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.ext.makeVisible
import com.dravemex.book2.common.ext.navigateWithInterstitialAd
import com.dravemex.book2.common.ext.observeFragmentEvents
import com.dravemex.book2.common.ext.openBook
import com.dravemex.book2.common.ext.showFragmentToastRes
import com.dravemex.book2.common.ext.startLoginForFragment
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.util.Analytics
import com.dravemex.book2.util.EbookFileHelper
import com.dravemex.book2.util.RemoteConfigValues
import com.dravemex.book2.playlist.PlaylistBottomSheetFragment
import com.dravemex.book2.player.MediaBrowserHelper
import com.dravemex.book2.player.MediaService
import com.dravemex.book2.player.PlayerViewModel
import com.dravemex.book2.repository.model.Book
import com.dravemex.book2.repository.model.Review
import com.dravemex.book2.screen.bookDetail.holder.BookPlayViewHolder
import com.dravemex.book2.screen.bookDetail.holder.DetailViewType
import com.dravemex.book2.screen.feedback.FeedbackActivity
import com.dravemex.book2.screen.review.adding.AddingReviewActivity
import com.dravemex.book2.screen.review.list.ReviewListActivity
import com.dravemex.book2.screen.webview.WebViewActivity
import com.dravemex.book2.worker.BookWorkScheduler
import com.dravemex.book2.worker.DownloadEbookWorker
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Is the click target for the back and more-options icons and the ItemClickListener for every
 * adapter row, so all user actions funnel through onClick and onItemClick.
 */
class BookDetailFragment : BaseFragment(), View.OnClickListener, ItemClickListener {

    private val viewModel by viewModels<BookDetailViewModel>()

    /**
     * Uses a factory from MediaBrowserHelper built with the fragment's context, so the view model
     * is created on first access once the fragment is attached.
     */
    private val playerViewModel by viewModels<PlayerViewModel> {
        MediaBrowserHelper.createViewModelFactory(
            requireContext()
        )
    }

    /**
     * Built on first access and then reused; the first access must come after the view exists,
     * because viewLifecycleOwner throws before that. Each new view hands it its own
     * viewLifecycleOwner for the rows it creates.
     */
    private val adapter by lazy {
        DetailAdapter(imageManager, this, viewLifecycleOwner)
    }

    /**
     * Is evaluated when the fragment object is constructed; if no context is attached at that
     * moment, the fallback of 150 is used.
     */
    private val actionBarHeight = context?.getActionBarHeight() ?: 150

    /**
     * Holds the running sum of vertical scroll deltas and drives the header fade in scrollTracker.
     */
    private var scrollOffset = 0

    private val workManager by lazy { WorkManager.getInstance(requireContext()) }

    /**
     * Becomes true once the current view observes the book's work infos, so onBookChanged
     * subscribes only once per view; loadData resets it for each new view.
     */
    private var workInfosObserved = false

    /**
     * Always returns true so the popup treats every item as handled; any exception thrown by an
     * action is printed instead of propagating.
     */
    private val menuListener by lazy {
        PopupMenu.OnMenuItemClickListener { item: MenuItem? ->
            try {
                when (item?.itemId) {
                    R.id.report_issues -> {
                        reportIssue()
                    }
                    R.id.share -> {
                        shareBookAction()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            true
        }
    }

    /**
     * Setting initialLoad before refreshBookDetail tells the view model this reload starts over,
     * the same path used by pull to refresh and login changes.
     */
    private fun refresh() {
        viewModel.initialLoad = true
        viewModel.refreshBookDetail()
    }

    /**
     * When link is null the Play Store URL from getPlayStoreUrl is used instead, and it is
     * formatted with the app name into the share message using the default locale.
     */
    private fun shareBook(link: String?) {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        val text = String.format(
            Locale.getDefault(),
            getString(R.string.message_share_with_friends), context?.getAppName(), link
                ?: context?.getPlayStoreUrl()
        )
        shareIntent.putExtra(Intent.EXTRA_TEXT, text)
        shareIntent.type = "text/plain"

        startActivity(
            Intent.createChooser(
                shareIntent,
                resources.getText(R.string.label_share_with_friends)
            )
        )
    }

    /**
     * Requires bookData to hold a book, because both the input data and the unique work name are
     * read with non-null assertions.
     */
    private fun startDownload() {
        val data = androidx.work.Data.Builder()
            .putString("T1puc2hRRW1QVkVLcUN0ZGZLNUI=", viewModel.bookData.value!!.id)
            .build()
        val request =
            OneTimeWorkRequestBuilder<DownloadEbookWorker>().setInputData(data).build()
        // The unique name comes from BookWorkScheduler.getBookTag, so observeWorkInfos watches the
        // same job; with KEEP, a second request for a book whose job is still pending or running
        // is dropped rather than replacing it.
        workManager
            .beginUniqueWork(
                BookWorkScheduler.getBookTag(viewModel.bookData.value!!),
                ExistingWorkPolicy.KEEP,
                request
            ).enqueue()
    }

    /**
     * Fades the backdrop, the short title and the toolbar divider in together as the list scrolls
     * past 350 px, reaching full opacity at 600 px.
     */
    private val scrollTracker by lazy {
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                scrollOffset += dy
                val offset = scrollOffset
                // Example: at an offset of 475, alpha is (475 - 350) / 250 = 0.5; at 350 or less
                // it is 0, and past 600 it is fixed at 250 / 250 = 1.
                val alphaOffset = when {
                    offset <= 350 -> 0
                    offset > 600 -> 250
                    offset > 350 -> scrollOffset - 350
                    else -> scrollOffset
                }.toFloat() / 250
                // Skips the three view updates when the backdrop already has this alpha, which is
                // the common case below 350 or beyond 600.
                if (alphaOffset == requireView().findViewById<View>(R.id.view_backdrop).alpha) {
                    return
                }
                requireView().findViewById<View>(R.id.view_backdrop).alpha = alphaOffset
                requireView().findViewById<TextView>(R.id.text_view_app_short_desc).alpha =
                    alphaOffset
                requireView().findViewById<View>(R.id.view_toolbar_divider).alpha = alphaOffset
            }
        }
    }

    override fun getLayoutRes() = R.layout.fragment_book_detail

    /**
     * Seeds the view model only while it has no book, so a recreated view keeps the book already
     * loaded. An id-only argument becomes a Book built from that id; otherwise the serialized
     * book, which may be null, is passed on.
     */
    override fun prepareViews() {
        val bookId = arguments?.getString("book_id")
        val book = arguments?.getSerializable("book") as? Book

        if (viewModel.bookData.value == null) {
            if (book == null && !bookId.isNullOrBlank()) {
                viewModel.onBookLoaded(Book(bookId))
            } else {
                viewModel.onBookLoaded(book)
            }
        }
    }

    /**
     * Each observer is bound to viewLifecycleOwner, so the subscriptions end with the view and are
     * made again for the next one.
     */
    override fun loadData() {
        // Clears the flag so the first book emitted to this new view subscribes to work infos
        // again under the new lifecycle owner.
        workInfosObserved = false

        viewModel.loadState.observe(viewLifecycleOwner) {
            updateRefresh(it)
        }

        viewModel.bookData.observe(viewLifecycleOwner) {
            onBookChanged(it)
        }

        viewModel.meReview.observe(viewLifecycleOwner) {
            adapter.setReview(it)
        }

        viewModel.reviews.observe(viewLifecycleOwner) {
            adapter.setReviews(it)
        }

        viewModel.authorBooks.observe(viewLifecycleOwner) {
            adapter.setAuthorBooks(it)
        }

        viewModel.relatedBooks.observe(viewLifecycleOwner) {
            adapter.setSimilarBooks(it)
        }
        viewModel.messages.observeFragmentEvents(viewLifecycleOwner, this)
        viewModel.loadingState.observe(viewLifecycleOwner) {
            onLoadingState(it)
        }
        
        // playbackState emits only after startObserving has been called on the player view model.
        playerViewModel.startObserving()
        playerViewModel.playbackState.observe(viewLifecycleOwner) {
            updatePlaybackState(it)
        }
        viewModel.subscribeBookmarkEvent()
    }

    /**
     * Buffering is shown as playing. For example, STATE_BUFFERING on the current book sets
     * STATE_PLAYING in the adapter, while STATE_PAUSED sets STATE_NONE.
     */
    private fun updatePlaybackState(state: PlaybackStateCompat) {
        val playingBookId = MediaService.currentBook?.id
        // Playback state is only reflected when MediaService's current book is this one; anything
        // else resets the play state to STATE_NONE.
        if (!playingBookId.isNullOrBlank() && playingBookId == viewModel.bookData.value?.id) {
            val isPlaying = state.state == PlaybackStateCompat.STATE_PLAYING ||
                    state.state == PlaybackStateCompat.STATE_BUFFERING
            adapter.setPlayState(if (isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_NONE)
        } else {
            adapter.setPlayState(PlaybackStateCompat.STATE_NONE)
        }
    }

    /**
     * Runs with the view attached; sets up the toolbar icons, the pull-to-refresh spinner position
     * and the list.
     */
    override fun initListeners() {
        requireView().findViewById<ImageView>(R.id.image_view_back).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.image_view_more_book_options)
            .setOnClickListener(this)
        // Example: with the 150 px fallback height, the spinner travels from 91 px to 163 px.
        val progressViewStartOffset = actionBarHeight / 2 + 16
        val progressViewEndOffset = progressViewStartOffset + 72
        requireView().findViewById<SwipeRefreshLayout>(R.id.pull_to_refresh).setProgressViewOffset(
            true,
            progressViewStartOffset,
            progressViewEndOffset
        )
        // Starts with the spinner showing; updateRefresh hides it once loadState reports a state
        // other than REFRESHING.
        requireView().findViewById<SwipeRefreshLayout>(R.id.pull_to_refresh).isRefreshing = true
        requireView().findViewById<SwipeRefreshLayout>(R.id.pull_to_refresh).setOnRefreshListener {
            refresh()
        }

        val recyclerView  = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // The layout manager and adapter are set only when absent, so a list that still has them
        // is not reset.
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(requireContext())
        }
        if (recyclerView.adapter == null) {
            adapter.viewLifecycleOwner = viewLifecycleOwner
            recyclerView.adapter = this.adapter
        }

        recyclerView.addOnScrollListener(scrollTracker)

        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
            false
    }

    /**
     * Returns early when no book is loaded; otherwise it copies the title into the faded header
     * and passes the bookmark and download flags to the adapter.
     */
    private fun updateHeader() {
        val book = viewModel.bookData.value ?: return
        requireView().findViewById<TextView>(R.id.text_view_app_short_desc).text = book.title

        adapter.setBookmarked(book.bookmarked)
        adapter.setDownloadState(book.downloadState)
    }

    /**
     * Requires a loaded book, because getBookTag is called with a non-null assertion;
     * onBookChanged calls this only after checking that the id is not blank.
     */
    private fun observeWorkInfos() {
        workInfosObserved = true
        val tag = BookWorkScheduler.getBookTag(viewModel.bookData.value!!)
        workManager.getWorkInfosForUniqueWorkLiveData(tag).observe(viewLifecycleOwner, Observer<List<WorkInfo>> { list ->
            onWorkInfos(list)
        })
    }

    /**
     * Example: a single SUCCEEDED entry gives 1 success and 0 running, so the book may be opened;
     * a single FAILED entry gives 0 and 0, which only clears the downloading flag.
     */
    private fun onWorkInfos(list: List<WorkInfo>) {
        val totalCount = list.size
        if (totalCount < 1) {
            return
        }
        val successCount = list.filter {
            it.state == WorkInfo.State.SUCCEEDED
        }.count()

        val runningCount = list.filter {
            it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.RUNNING
        }.count()

        // A finished download opens the book only when isEbookDownloading is still true; readEbook
        // sets it before enqueuing, and it is cleared first so later emissions don't open the file
        // again.
        if (successCount > 0 && runningCount < 1 && viewModel.isEbookDownloading) {
            viewModel.isEbookDownloading = false
            adapter.setEbookDownloading(viewModel.isEbookDownloading)
            // Opening the file also needs the fragment to be visible with a live view and a
            // context; otherwise the flag is still cleared but nothing opens.
            if (isVisible && !isViewDestroyed && context != null) {
                val data = EbookFileHelper.getEbookFile(
                    requireContext(),
                    viewModel.bookData.value!!.id,
                    viewModel.bookData.value!!.ebook
                )
                // Nothing opens if EbookFileHelper finds no file at the expected path.
                if (data != null && data.exists()) {
                    requireContext().openBook(viewModel.bookData.value!!.title, data.path)
                }
            }
        } else if (runningCount < 1) {
            viewModel.isEbookDownloading = false
            adapter.setEbookDownloading(viewModel.isEbookDownloading)
        }
    }

    /**
     * Unbinds every BookPlayViewHolder still attached and then detaches the adapter, because the
     * lazily built adapter outlives this view and is attached again to the next one.
     */
    override fun onDestroyView() {
        view?.findViewById<SwipeRefreshLayout>(R.id.pull_to_refresh)?.setOnRefreshListener(null)
        val recyclerView  = view?.findViewById<RecyclerView>(R.id.recycler_view)
        val itemCount = adapter.itemCount
        if (itemCount >= 0) {
            for (position in 0..itemCount) {
                val holder = recyclerView?.findViewHolderForAdapterPosition(position)
                if (holder is BookPlayViewHolder) {
                    holder.unbind()
                }
            }
        }
        recyclerView?.adapter = null

        super.onDestroyView()
    }

    /**
     * Each time the screen resumes, the view model merges its book with cached data.
     */
    override fun onResume() {
        super.onResume()
        viewModel.mergeWithCache()
    }

    /**
     * The time-length and contents sections both open the playlist. Any other brief tap counts as
     * a genre tap: a non-blank string opens the genre screen behind an interstitial, and null,
     * blank or non-string data is ignored.
     */
    private fun handleSectionClick(viewID: Int?, data: Any?) {
        when {
            viewID != null && viewID == R.id.view_time_length -> {
                Analytics.logEvent("detail_time_duration_pr")
                showDuration()
            }
            viewID != null && viewID == R.id.view_contents -> {
                Analytics.logEvent("detail_chapter_pr")
                showChapters()
            }
            else -> {
                if (data == null || data is String) {
                    (data as String?)?.takeIf { it.isNotBlank() }?.let {
                        Analytics.logEvent(
                            "genre_selected",
                            param1 = it,
                            param2 = it
                        )
                        navigateWithInterstitialAd(
                            R.id.action_open_genre_detail_fragment,
                            bundleOf("genre" to data)
                        )
                    }
                }
            }
        }
    }

    private fun showChapters() {
        showPlaylist()
    }

    /**
     * Only runs while a context is attached; passes the book id and title, either of which may be
     * null, to FeedbackActivity.
     */
    private fun reportIssue() {
        Analytics.logEvent("detail_report_issue_pr")
        context?.let {
            val extras = bundleOf("bookId" to viewModel.bookData.value?.id, "bookTitle" to viewModel.bookData.value?.title)
            val intent = Intent(it, FeedbackActivity::class.java)
            intent.putExtras(extras)
            it.startActivity(intent)
        }
    }

    /**
     * Shares straight away when the view model already holds a link. Otherwise it asks the view
     * model to fetch one, and onLoadingState opens the share sheet once loading finishes with a
     * link.
     */
    private fun shareBookAction() {
        Analytics.logEvent("detail_share_book_pr")
        val shareLink = viewModel.shareLink
        if (shareLink.isNullOrBlank()) {
            viewModel.share()
        } else {
            shareBook(shareLink)
        }
    }

    private fun showDuration() {
        showPlaylist()
    }

    /**
     * Opens the comment policy URL from remote config in WebViewActivity, with a localized title.
     */
    private fun showCommentPolicy() {
        Analytics.logEvent("comment_policy_pr")
        val extras = bundleOf(
            "url" to RemoteConfigValues.commentPolicyUrl, "title" to getString(
                R.string.title_comment_posting_policy
            )
        )
        val intent = Intent(context, WebViewActivity::class.java)
        intent.putExtras(extras)
        startActivity(intent)
    }

    private fun handleReviewAction(viewId: Int?, data: Any?) {
        // While no user is logged in, any review action sends the user to login
        // instead.
        if (!SessionManager.isLoggedIn()) {
            startLoginForFragment()
        } else {
            // A rating of -1 means delete the user's own review; any other Float opens the review
            // editor with that rating, and data of any other type is ignored.
            if (data == -1F) {
                Analytics.logEvent("detail_delete_review_pr")
                viewModel.deleteMeReview()
            } else if (data is Float) {
                openAddReview(data)
            }
        }
    }
    
    /**
     * The popup is anchored to the more-options icon, and its taps go to menuListener.
     */
    private fun showMoreOptions() {
        val popupMenu = PopupMenu(requireContext(), requireView().findViewById(R.id.image_view_more_book_options))

        popupMenu.setOnMenuItemClickListener(menuListener)
        popupMenu.inflate(R.menu.book_detail_more_options)
        popupMenu.show()
    }

    /**
     * Passes the title and description to the more-info screen, both null when no book is loaded,
     * and navigates behind an interstitial ad.
     */
    private fun showMoreInfo() {
        Analytics.logEvent("detail_more_info_pr")
        val book = viewModel.bookData.value
        navigateWithInterstitialAd(
            R.id.action_open_more_book_detail_fragment,
            bundleOf(
                "book_title" to book?.title,
                "description" to book?.description
            )
        )
    }
    
    /**
     * Does nothing when no book is loaded or the book has no audio items.
     */
    private fun playFromDetail() {
        val book = viewModel.bookData.value ?: return
        if (book.audios.isNullOrEmpty()) return
        
        Analytics.logEvent("detail_play_pr")
        
        val playingBookId = MediaService.currentBook?.id
        // Tapping play on the book already in MediaService toggles it; any other book resumes its
        // saved point, or starts from audio index 0.
        if (!playingBookId.isNullOrBlank() && playingBookId == book.id) {
            // Already playing this book, toggle
            playerViewModel.togglePlayPause()
        } else {
            // Start new book
            playerViewModel.playBook(book, null)
        }
    }

    /**
     * Only the play and read buttons of the play row are handled; other view ids are ignored.
     */
    private fun handleBarAction(viewId: Int?) {
        when (viewId) {
            R.id.view_play_button -> {
                playFromDetail()
            }
            R.id.view_read_button -> {
                readEbook()
            }
        }
    }

    /**
     * If the file is already on disk it opens at once. Otherwise the book is bookmarked, the
     * downloading indicator is turned on, and the download is enqueued once the bookmark job
     * completes without an error.
     */
    private fun readEbook() {
        val bookId = viewModel.bookData.value?.id
        if (bookId == null) {
            showFragmentToastRes(R.string.status_empty_ebook)
            return
        }
        
        context?.let { ctx ->
            val file = EbookFileHelper.getEbookFile(ctx, viewModel.bookData.value!!.id, viewModel.bookData.value!!.ebook)
            if (file != null && file.exists()) {
                Analytics.logEvent("detail_ebook_read_pr")
                ctx.openBook(viewModel.bookData.value!!.title, file.path)
            } else {
                Analytics.logEvent("detail_ebook_download_pr")
                val stored = viewModel.bookmark()
                viewModel.isEbookDownloading = true
                adapter.setEbookDownloading(viewModel.isEbookDownloading)
                // DownloadEbookWorker reads the book from the database: it starts once the book is stored
                stored?.invokeOnCompletion { if (it == null) startDownload() }
            }
        }
    }

    /**
     * Wraps the activity in a WeakReference and hands the review-list launch to
     * InterstitialManager as a StartActivityAction instead of starting it here.
     */
    private fun showTeasingReviews() {
        Analytics.logEvent("detail_teasing_review_pr")
        val extras = bundleOf("book" to viewModel.bookData.value)
        val intent = Intent(context, ReviewListActivity::class.java)
        intent.putExtras(extras)
        val weakActivity = WeakReference(requireActivity())
        InterstitialManager.showAd(weakActivity, StartActivityAction(weakActivity, intent))
    }

    /**
     * The existing review, if any, is sent along so the editor edits it instead of adding a new
     * one. Request code 1022 links the result to onActivityResult.
     */
    private fun openAddReview(rating: Float?) {
        val intent = Intent(context, AddingReviewActivity::class.java)
        val bundle = Bundle()
        bundle.putSerializable("book", viewModel.bookData.value)
        if (rating != null) {
            bundle.putFloat("rating", rating)
        }
        if (viewModel.meReview.value != null) {
            bundle.putSerializable("review", viewModel.meReview.value)
            Analytics.logEvent("detail_edit_review_pr")
        } else {
            Analytics.logEvent("detail_add_review_pr")
        }
        intent.putExtras(bundle)
        startActivityForResult(intent, 1022)
    }

    /**
     * Only a RESULT_OK reply to request 1022 that carries a Review updates the view model; any
     * other result leaves the current review unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1022) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val review = data.getSerializableExtra("review") as? Review
                if (review != null) {
                    viewModel.setMeReview(review)
                }
            }
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.image_view_back -> {
                findNavController().navigateUp()
            }
            R.id.image_view_more_book_options -> {
                showMoreOptions()
            }
        }
    }

    /**
     * Book data takes priority over the row type, so any tapped Book opens its own detail screen.
     * The analytics list name is the type when it is a String, otherwise "related". The other
     * branches dispatch on DetailViewType.
     */
    override fun onItemClick(type: Any?, viewId: Int?, data: Any?, extra: String?) {
        if (data is Book) {
            Analytics.logEvent(
                "select_item",
                if (type is String) type else "related",
                itemName = data.title,
                itemId = data.id
            )
            openBookDetail(data)
        } else if (type == DetailViewType.typePlay) {
            handleBarAction(viewId)
        } else if (type == DetailViewType.typeBrief) {
            handleSectionClick(viewId, data)
        } else if (type == DetailViewType.typeIntro) {
            showMoreInfo()
        } else if (type == DetailViewType.typeMeReview) {
            handleReviewAction(viewId, data)
        } else if (type == DetailViewType.typeRating) {
            showCommentPolicy()
        } else if (type == DetailViewType.typeTopReviews) {
            showTeasingReviews()
        }
    }

    /**
     * A login or logout reloads the detail from scratch, as a pull to refresh does.
     */
    override fun onLoginStateChanged() {
        refresh()
    }

    /**
     * Opens another detail screen for the tapped book through the navigation action, behind an
     * interstitial ad.
     */
    private fun openBookDetail(book: Book) {
        val bundle = Bundle()
        bundle.putSerializable("book", book)
        navigateWithInterstitialAd(R.id.action_open_book_detail_fragment, bundle)
    }

    /**
     * Returns when no book is loaded or it has no audios, since a null count is treated as 0.
     * Otherwise the playlist bottom sheet is shown on the activity's fragment manager.
     */
    private fun showPlaylist() {
        val book = viewModel.bookData.value
        if (book?.audios?.count() ?: 0 < 1) {
            return
        }
        val bottomSheetFragment =
            PlaylistBottomSheetFragment.newInstance(book!!)
        val fragmentManager = activity?.supportFragmentManager!!
        bottomSheetFragment.show(fragmentManager, bottomSheetFragment.tag)
    }

    /**
     * The spinner shows only for REFRESHING; any other state, null included, hides it.
     */
    private fun updateRefresh(state: RefreshState?) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.pull_to_refresh).isRefreshing = state == RefreshState.REFRESHING
    }

    /**
     * The first book with a non-blank id starts the work-info observation for this view. Every
     * book emitted is then pushed to the adapter and the header.
     */
    private fun onBookChanged(book: Book) {
        if (book.id.isNotBlank() && !workInfosObserved) {
            observeWorkInfos()
        }
        adapter.setBook(book)
        updateHeader()
    }

    /**
     * A DONE that arrives while the progress card is still showing and a share link is present
     * opens the share sheet, which completes the share request begun in shareBookAction.
     */
    private fun onLoadingState(state: RefreshState?) {
        val card = requireView().findViewById<View>(R.id.progress_bar)
        when (state) {
            RefreshState.LOADING -> {
                card.makeVisible()
            }
            RefreshState.DONE -> {
                if (card.visibility == View.VISIBLE && !viewModel.shareLink.isNullOrBlank()) {
                    shareBook(viewModel.shareLink)
                }
                card.makeGone()
            }
            else -> {
                card.makeGone()
            }
        }
    }
}
