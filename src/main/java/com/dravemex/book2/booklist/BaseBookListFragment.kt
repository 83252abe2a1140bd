/*
 * Base list screen that links a BookListAdapter to a BookListViewModel supplied by each subclass.
 * The fragment serves as both the item click listener and the pagination source. Loading more is
 * allowed only while more pages exist and no load-more or refresh is running. Clicking a Book logs
 * a select_item event and opens the detail screen through an interstitial ad helper.
 */
package com.dravemex.book2.booklist

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.common.constants.RefreshState
import com.dravemex.book2.common.ext.navigateWithInterstitialAd
import com.dravemex.book2.common.view.adapter.BookListAdapter
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.listener.PaginationCallback
import com.dravemex.book2.repository.model.Book
import com.dravemex.book2.util.Analytics

abstract class BaseBookListFragment : BaseFragment(), ItemClickListener, PaginationCallback {
    protected var scrollListener: RecyclerView.OnScrollListener? = null
    /**
     * Built on first use, passing this fragment as the second argument.
     */
    protected val bookAdapter: BookListAdapter by lazy { BookListAdapter(imageManager, this) }

    protected abstract val viewModel: BookListViewModel

    final override val canLoadMore: Boolean
        get() = viewModel.hasMorePages && viewModel.loadState.value != RefreshState.LOADING_MORE && viewModel.loadState.value != RefreshState.REFRESHING

    final override val loadedCount: Int
        get() = viewModel.itemsLiveData.value?.size ?: 0

    override fun onItemClick(sender: Any?, itemPosition: Int?, item: Any?, event: String?) {
        // Clicks on anything other than a Book are ignored.
        if (item is Book) {
            Analytics.logEvent("select_item", position = itemPosition, itemName = item.title, itemId = item.id)
            navigateWithInterstitialAd(R.id.action_open_book_detail_fragment, bundleOf("book" to item))
        }
    }

    final override fun loadMore() {
        viewModel.loadMore()
    }
}
