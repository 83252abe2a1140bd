/*
 * Shows a paginated list of books for one genre, whose name comes from the "genre" fragment
 * argument and is stored on GenreDetailViewModel. Each list the view model emits on itemsLiveData
 * goes to renderList, which fills the shared book adapter, stops the swipe spinner and toggles the
 * empty-state text. Swipe-to-refresh goes through onRefreshRequested and scrolling drives the
 * pagination listener. onDestroyView detaches the refresh listener, adapter and scroll listener
 * before the base class tears the view down.
 */
package com.dravemex.book2.screen.genre

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.booklist.BaseBookListFragment
import com.dravemex.book2.common.constants.RefreshState
import com.dravemex.book2.common.ext.addPaginationListener
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.ext.makeVisible
import com.dravemex.book2.common.ext.observeFragmentEvents
import com.dravemex.book2.repository.model.Book

class GenreDetailFragment : BaseBookListFragment(), View.OnClickListener {

    override val viewModel: GenreDetailViewModel by viewModels()

    /**
     * Items animate only while a refresh is in progress, and the footer shows only while the view
     * model reports more pages; a null or empty list shows the empty-state text.
     */
    private fun renderList(list: List<Any>?) {
        bookAdapter.submitList(
            list = list,
            animate = viewModel.loadState.value == RefreshState.REFRESHING,
            showFooter = viewModel.hasMorePages
        )
        requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefresh).isRefreshing = false
        val emptyView = requireView().findViewById<View>(ResourceIds.textViewEmptyState)
        if (list.isNullOrEmpty()) emptyView.makeVisible() else emptyView.makeGone()
    }

    private fun onRefreshRequested() {
        // A second swipe during a load returns early, so refresh is not started twice.
        if (viewModel.loadState.value == RefreshState.REFRESHING) {
            // Ignore, we're already refreshing
            return
        }

        viewModel.refresh()
    }

    override fun getLayoutRes() = R.layout.fragment_genre_detail

    override fun prepareViews() {
        // A bundle without the key gives an empty string, but a null arguments bundle leaves genre
        // null.
        viewModel.genre = arguments?.getString("genre", "")
    }

    override fun loadData() {
        viewModel.itemsLiveData.observe(viewLifecycleOwner) { list -> renderList(list) }
        viewModel.messages.observeFragmentEvents(viewLifecycleOwner, this)
    }

    override fun initListeners() {
        // Uses the genre assigned in prepareViews, so that method must have run first.
        requireView().findViewById<TextView>(ResourceIds.textViewTitle).text = viewModel.genre
        requireView().findViewById<ImageView>(ResourceIds.imageViewBack).setOnClickListener(this)
        // The spinner stays on until renderList receives the first list.
        requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefresh).isRefreshing = true
        requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefresh).setOnRefreshListener { onRefreshRequested() }
        val recycler = requireView().findViewById<RecyclerView>(ResourceIds.recyclerView)
        recycler.adapter = bookAdapter
        // Kept in scrollListener so onDestroyView can remove it again.
        scrollListener = recycler.addPaginationListener(this)
    }

    override fun onClick(view: View?) {
        if (view?.id == R.id.image_view_back) {
            findNavController().navigateUp()
        }
    }

    override fun onDestroyView() {
        view?.findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefresh)?.setOnRefreshListener(null)
        view?.findViewById<RecyclerView>(ResourceIds.recyclerView)?.adapter = null
        scrollListener?.let { listener ->
            requireView().findViewById<RecyclerView>(ResourceIds.recyclerView).removeOnScrollListener(listener)
        }
        super.onDestroyView()
    }
}
