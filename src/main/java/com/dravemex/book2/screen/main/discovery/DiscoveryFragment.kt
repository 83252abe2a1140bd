/*
 * Shows the discovery home feed in a RecyclerView with pull-to-refresh. loadData observes
 * DiscoveryViewModel's itemsLiveData and feeds each list to the adapter and the empty-state
 * layout. A refresh calls getHomeItems. The adapter reports taps through onItemClick, which uses
 * the tag to pick a handler: quote copy or share, genre, leaderboard, book or more. These handlers
 * log an Analytics event and navigate. Several of them read the current value of itemsLiveData
 * rather than the tapped item alone.
 */
package com.dravemex.book2.screen.main.discovery

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.util.Analytics
import com.dravemex.book2.booklist.BaseFragment
import com.dravemex.book2.common.ext.copyToClipboard
import com.dravemex.book2.common.ext.navigateFragmentSafely
import com.dravemex.book2.common.ext.navigateWithInterstitialAd
import com.dravemex.book2.common.ext.observeFragmentEvents
import com.dravemex.book2.common.ext.shareText
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.repository.model.Book
import com.dravemex.book2.repository.model.Genre
import com.dravemex.book2.repository.model.HomeItem
import com.dravemex.book2.screen.main.discovery.adapter.DiscoveryAdapter
import kotlinx.android.synthetic.main.fragment_discovery.*

class DiscoveryFragment : BaseFragment(), ItemClickListener {

    private val viewModel: DiscoveryViewModel by viewModels()

    private val adapter by lazy {
        DiscoveryAdapter(imageManager, this)
    }

    override fun getLayoutRes(): Int = R.layout.fragment_discovery
    override fun initListeners() {
        // The adapter is a lazy field of the fragment, so the same instance outlives each view; it
        // is attached only if the RecyclerView has none yet.
        if (rvDiscovery.adapter == null) {
            rvDiscovery.adapter = adapter
        }
        if (rvDiscovery.layoutManager == null) {
            rvDiscovery.layoutManager =
                LinearLayoutManager(requireContext())
        }
        // The spinner starts on and stays until the first itemsLiveData emission in loadData turns
        // it off.
        swipeRefresh.isRefreshing = true
        swipeRefresh.setOnRefreshListener {
            this.onRefresh()
        }
    }

    override fun onDestroyView() {
        // Before the views go away, each holder still laid out is passed to
        // adapter.saveScrollState with its layout position.
        rvDiscovery.layoutManager?.let {
            (0..it.itemCount).forEach { index ->
                rvDiscovery.findViewHolderForLayoutPosition(index)?.let { holder ->
                    val position = holder.layoutPosition
                    adapter.saveScrollState(holder, position)
                }
            }
        }
        // Detaches the fragment-held adapter and the refresh listener from the views being
        // destroyed.
        rvDiscovery?.adapter = null
        swipeRefresh?.setOnRefreshListener(null)
        super.onDestroyView()
    }

    private fun onRefresh() {
        // A manual refresh hides the empty state, and the next emission decides whether it comes
        // back.
        if (layoutEmpty.visibility != View.GONE) {
            layoutEmpty.visibility = View.GONE
        }
        viewModel.getHomeItems()
    }

    override fun loadData() {
        // Each emitted list replaces the adapter contents and ends the refresh spinner, whether it
        // was started at setup or by a pull.
        viewModel.itemsLiveData.observe(viewLifecycleOwner) {
            adapter.submitList(it, true, false)
            swipeRefresh.isRefreshing = false
            val isEmpty = viewModel.genres.value.isNullOrEmpty() && it.isNullOrEmpty()
            // Show the empty state only when there are neither genres nor home items
            if (isEmpty) {
                if (layoutEmpty.visibility != View.VISIBLE) {
                    layoutEmpty.visibility = View.VISIBLE
                }
            } else {
                if (layoutEmpty.visibility != View.GONE) {
                    layoutEmpty.visibility = View.GONE
                }
            }
        }
        viewModel.messages.observeFragmentEvents(viewLifecycleOwner, this)
    }

    override fun onItemClick(
        tag: Any?,
        position: Int?,
        item: Any?,
        sectionId: String?
    ) {
        when (tag) {
            0 -> {
                if (item is String?) {
                    copyOrShareQuote(item)
                }
            }

            1 -> {
                val genre = if (item is Genre) item else null
                openGenre(genre, position)
            }

            400 -> {
                openLeaderboard(item, position)
            }

            else -> {
                // A "more" item with a position opens the "more" target. Otherwise a Book item
                // opens that book.
                if (item == "more" && position != null) {
                    openBookOrMore(null, -1, position, sectionId)
                    return
                }
                if (item is Book?) {
                    openBookOrMore(item, position, -1, sectionId)
                }
            }
        }
    }

    private fun openBookOrMore(book: Book?,
                       bookPosition: Int?,
                       moreStartIndexPosition: Int,
                       sectionId: String?) {
        if (book == null) {
            val items = viewModel.itemsLiveData.value
            // For "more", the tapped position indexes itemsLiveData. Only a HomeItem whose
            // actionMore is open_genre_detail navigates, passing valueMore as the genre.
            val item = items?.get(moreStartIndexPosition) ?: return
            if (item is HomeItem && item.actionMore == "open_genre_detail") {
                Analytics.logEvent(
                    "genre_selected",
                    source = sectionId,
                    index = moreStartIndexPosition,
                    category = item.valueMore,
                    categoryName = item.valueMore
                )
                val extra = bundleOf("genre" to item.valueMore)
                navigateWithInterstitialAd(R.id.action_open_genre_detail_fragment, extra)
            }
            return
        }
        // Book taps log select_item with the section as both source and list id, then put the Book
        // in the bundle as a Serializable.
        Analytics.logEvent(
            "select_item",
            source = sectionId,
            index = bookPosition,
            itemName = book.title,
            itemId = book.id,
            listId = sectionId
        )
        val extra = Bundle().apply {
            putSerializable("book", book)
        }
        navigateWithInterstitialAd(R.id.action_open_book_detail_fragment, extra)
    }

    private fun openGenre(genre: Genre?, genrePosition: Int?) {
        val items = viewModel.itemsLiveData.value
        // The first HomeItem with viewType 1 only supplies the analytics source. Navigation does
        // not depend on it.
        val genreItem =
            items?.find { it is HomeItem && it.viewType == 1 }
                    as? HomeItem
        if (genreItem != null) {
            Analytics.logEvent(
                "genre_selected",
                source = genreItem.itemId,
                index = genrePosition,
                category = genre?.name,
                categoryName = genre?.name
            )
        }
        // A null genre, such as a tap whose item is not a Genre, opens the genre list without an
        // ad. A Genre opens its detail page by name.
        if (genre == null) {
            navigateFragmentSafely(R.id.action_open_genre_list_fragment)
        } else {
            val extra = bundleOf("genre" to genre.name)
            navigateWithInterstitialAd(R.id.action_open_genre_detail_fragment, extra)

        }
    }

    private fun copyOrShareQuote(shareType: String?) {
        val items = viewModel.itemsLiveData.value
        // The quote comes from the first HomeItem with viewType 0. The tapped item only gives the
        // share type.
        val quoteItem = items?.firstOrNull { it is HomeItem && it.viewType == 0 }
        if (quoteItem !is HomeItem) return
        val quote = quoteItem.quote
        quote ?: return
        // With text "T", author "A" and link "L", this builds "T\n~ by A\nMore > L".
        val crossAppText = quote.text + "\n~ by " + quote.author + "\nMore > " + quote.link
        Analytics.logEvent(
            "quote_selected",
            source = quoteItem.itemId,
            action = shareType
        )
        // Only the exact string "copy" copies to the clipboard. Any other value, including null,
        // goes to shareText.
        if (shareType == "copy") {
            requireContext().copyToClipboard(getString(R.string.app_name), crossAppText)
        } else {
            requireContext().shareText("Quote", crossAppText)
        }
    }

    private fun openLeaderboard(item: Any?, position: Int?) {
        // Only a HomeItem navigates, and its title is passed as the "name" argument.
        if (item is HomeItem) {
            Analytics.logEvent("listener_leaderboard_pr")
            navigateWithInterstitialAd(
                actionId = R.id.action_open_listener_leader_board,
                args = bundleOf("name" to item.title)
            )
        }
    }
}
