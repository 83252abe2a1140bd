/*
 * Shows one book's header (title, cover, rating) above a paged, pull-to-refresh list of its
 * reviews. preInit reads the book from the intent extras, stores it in the view model and starts
 * the first refresh. initData fills the header and attaches the adapter and the scroll pagination
 * listener. Each item update from the view model goes through updateList to the adapter. While
 * scrolling, the list asks canLoadMore and loadedCount and calls loadMore, which forwards to the
 * view model.
 */
package com.dravemex.book2.screen.review.list

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.common.image.GlideImages
import com.dravemex.book2.common.image.ImageLoader
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.booklist.BaseActivity
import com.dravemex.book2.common.ext.addPaginationListener
import com.dravemex.book2.common.ext.formatRating
import com.dravemex.book2.common.ext.observeActivityEvents
import com.dravemex.book2.listener.PaginationCallback
import com.dravemex.book2.common.constants.RefreshState
import com.dravemex.book2.repository.model.Book

/**
 * Also serves as the pagination callback target; canLoadMore, loadedCount and loadMore drive paging
 * from list scrolling.
 */
class ReviewListActivity : BaseActivity(), View.OnClickListener, PaginationCallback {
    /**
     * Created on first access, so the header cover and the adapter share one request manager.
     */
    private val glide: ImageRequestManager by lazy { GlideImages.with(this) }
    /**
     * Scoped to this activity, so the book, items and paging state outlive configuration changes.
     */
    private val viewModel: ReviewListViewModel by viewModels()
    /**
     * Assigned in initData, and updateList relies on that having happened before any items are
     * posted.
     */
    private lateinit var listAdapter: ReviewAdapter
    private var scrollListener: RecyclerView.OnScrollListener? = null

    override fun getLayoutId(): Int = R.layout.activity_review_list

    override fun initListeners() {
        viewModel.itemsLiveData.observe(this) { updateList(it) }
        viewModel.messages.observeActivityEvents(this, this)
    }

    override fun initData(bundle: Bundle?) {
        findViewById<ImageView>(ResourceIds.imageViewClose).setOnClickListener(this)
        // The spinner is turned on here and only turned off by updateList.
        findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefreshLayout).isRefreshing = true
        findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefreshLayout).setOnRefreshListener { requestRefresh() }

        // With no book set, the header views keep their layout defaults.
        viewModel.book?.also {
            findViewById<TextView>(ResourceIds.textViewTitle).text = it.title
            ImageLoader.loadUrlAlternate(glide, it.image, findViewById<ImageView>(ResourceIds.imageViewCover))
            // A book without a rating sets the text to null, which leaves the field empty.
            findViewById<TextView>(ResourceIds.textViewRating).text =
                it.rating?.run { value.formatRating(this@ReviewListActivity) }
        }

        listAdapter = ReviewAdapter(glide = glide, showFooter = true)
        findViewById<RecyclerView>(ResourceIds.list).also {
            it.adapter = listAdapter
        }
        // Kept so onDestroy can detach the same listener.
        scrollListener = findViewById<RecyclerView>(ResourceIds.list).addPaginationListener(this)
    }

    /**
     * Paging is refused while a page or a refresh is in flight, so scroll events do not start
     * overlapping requests.
     */
    override val canLoadMore: Boolean get() {
        return viewModel.hasMorePages && viewModel.loadState.value != RefreshState.LOADING_MORE
                && viewModel.loadState.value != RefreshState.REFRESHING
    }

    /**
     * Counts every entry in the posted list, including entries added by insertAds, and is 0 before
     * the first post.
     */
    override val loadedCount: Int get() = viewModel.itemsLiveData.value?.size ?: 0

    override fun loadMore() {
        viewModel.loadMore()
    }

    override fun onClick(view: View?) {
        when {
            view?.id == R.id.image_view_close -> onBackPressed()
        }
    }

    private fun requestRefresh() {
        viewModel.refresh()
    }

    private fun updateList(items: MutableList<Any>?) {
        // refresh posts items before it resets loadState, so this flag is true for refresh results
        // and false for load-more results, which post while loadState is LOADING_MORE.
        listAdapter.submitList(items, viewModel.loadState.value == RefreshState.REFRESHING, viewModel.hasMorePages)
        // Runs on every update, including load-more, so the spinner stops whatever caused the
        // post.
        findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefreshLayout).isRefreshing = false
    }

    /**
     * Listeners and the adapter are detached before super so the list stops calling back into this
     * activity.
     */
    override fun onDestroy() {
        scrollListener?.also {
            findViewById<RecyclerView>(ResourceIds.list)?.removeOnScrollListener(it)
        }
        findViewById<RecyclerView>(ResourceIds.list)?.also {
            it.adapter = null
        }
        findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefreshLayout).setOnRefreshListener(null)
        super.onDestroy()
    }

    override fun preInit() {
        // Without extras, or without a Book under "book", no book is stored and no first refresh
        // starts.
        if (intent?.extras == null) return
        (intent?.extras?.getSerializable("book") as? Book)?.also {
            viewModel.book = it
            viewModel.refresh()
        }
    }
}
