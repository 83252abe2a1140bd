/*
 * Lists book requests, with pull-to-refresh, paging on scroll, a close button and a button to
 * create a request. Items flow from the view model's itemsLiveData into BookRequestsAdapter. The
 * fragment also acts as the click listener for views and rows, and as the PaginationCallback whose
 * canLoadMore and loadedCount read view model state. A "deleted_request" fragment result removes
 * that request from the view model. initListeners wires the list and keeps the scroll listener,
 * and onDestroyView later removes that listener.
 */
package com.dravemex.book2.screen.bookRequest

import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResultListener
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.booklist.BaseFragment
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.common.constants.RefreshState
import com.dravemex.book2.common.ext.addPaginationListener
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.ext.makeVisible
import com.dravemex.book2.common.ext.navigateFragmentSafely
import com.dravemex.book2.common.ext.startLoginForFragment
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.listener.PaginationCallback
import com.dravemex.book2.repository.model.BookRequestModel
import com.dravemex.book2.screen.bookRequest.creator.RequestBookCreatorActivity
import com.dravemex.book2.util.Analytics

class BookRequestsFragment : BaseFragment(), View.OnClickListener, ItemClickListener, PaginationCallback {

    private val viewModel: BookRequestsViewModel by viewModels()
    /**
     * The adapter is built lazily, once per fragment instance, so it outlives view recreation;
     * onDestroyView detaches it from the RecyclerView.
     */
    private val adapter: BookRequestsAdapter by lazy { BookRequestsAdapter(imageManager, this) }
    /**
     * Holds the listener returned by addPaginationListener, which onDestroyView removes. It is
     * null until initListeners runs.
     */
    private var recyclerScrollListener: RecyclerView.OnScrollListener? = null

    override fun getLayoutRes(): Int = R.layout.fragment_book_requests

    override fun onItemClick(source: Any?, position: Int?, item: Any?, type: String?) {
        val request = item as? BookRequestModel
        // Analytics is logged only for a null item or a request, and for a null item the name and
        // id are null. Other item types still navigate, but nothing is logged for them.
        if (item == null || item is BookRequestModel) {
            Analytics.logEvent("request_selected",
                bookPosition = position,
                bookName = request?.title,
                bookId = request?.id)
        }
        // The item goes into the bundle unchanged, null or non-request values included.
        navigateFragmentSafely(
            R.id.action_open_book_request_detail,
            bundleOf("request" to item))
    }

    /**
     * This fragment is handed to addPaginationListener. Here loadMore requests the next page.
     */
    override fun loadMore() {
        viewModel.loadMore()
    }

    /**
     * For example, with hasMorePages true but the state LOADING_MORE, the result is false, so
     * further scrolling does not start a duplicate page load. A running refresh blocks paging the
     * same way.
     */
    override val canLoadMore: Boolean
        get() = viewModel.hasMorePages &&
                viewModel.loadState.value != RefreshState.LOADING_MORE &&
                viewModel.loadState.value != RefreshState.REFRESHING

    /**
     * The count is 0 before the first list is emitted.
     */
    override val loadedCount: Int
        get() = viewModel.itemsLiveData.value?.size ?: 0

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.image_view_close -> findNavController().navigateUp()
            R.id.button_create_request -> onCreateRequestClicked()
        }
    }

    private fun onCreateRequestClicked() {
        Analytics.logEvent("add_request_pr")
        // The click is logged before this check. A logged-out user goes to login instead of the
        // creator screen.
        if (SessionManager.isLoggedIn()) {
            startActivity(
                Intent(context, RequestBookCreatorActivity::class.java)
            )
        } else {
            startLoginForFragment()
        }
    }

    override fun onDestroyView() {
        // The adapter, the refresh listener and the scroll listener are detached before super
        // runs, so the destroyed views hold no references back to this fragment.
        view?.findViewById<RecyclerView>(ResourceIds.list_item)?.adapter = null
        view?.findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh_layout)?.setOnRefreshListener(null)
        recyclerScrollListener?.let {
            view?.findViewById<RecyclerView>(ResourceIds.list_item)?.removeOnScrollListener(
                it
            )
        }
        super.onDestroyView()
    }

    override fun loadData() {
        // The spinner and a refresh start only when no items are held, so a recreated view shows
        // the cached list at once.
        if (viewModel.itemsLiveData.value.isNullOrEmpty()) {
            requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh_layout).isRefreshing = true
            viewModel.refresh()
        }
        viewModel.itemsLiveData.observe(viewLifecycleOwner) {
            // The second argument is true while a refresh is running, and the footer appears only
            // while the view model reports more pages.
            adapter.submitList(
                it,
                viewModel.loadState.value == RefreshState.REFRESHING,
                showFooter = viewModel.hasMorePages
            )
            requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh_layout).isRefreshing = false

            // A null or empty list shows the empty layout; any item hides it.
            if (it.isNullOrEmpty()) {
                requireView().findViewById<View>(ResourceIds.layout_empty).makeVisible()
            } else {
                requireView().findViewById<View>(ResourceIds.layout_empty).makeGone()
            }
        }
        // The result is ignored unless the bundle has a "request" key and that value is a
        // BookRequestModel.
        setFragmentResultListener("deleted_request") { _, resultBundle ->
            if (!resultBundle.containsKey("request")) return@setFragmentResultListener

            (resultBundle.getSerializable("request") as? BookRequestModel)?.let {
                viewModel.removeRequest(it)
            }
        }
    }

    override fun initListeners() {
        requireView().findViewById<ImageView>(ResourceIds.image_view_close).setOnClickListener(this)
        requireView().findViewById<FloatingActionButton>(ResourceIds.button_create_request).setOnClickListener(this)
        // The layout manager and the adapter are set before the pagination listener is attached to
        // the same list.
        requireView().findViewById<RecyclerView>(ResourceIds.list_item).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(ResourceIds.list_item).adapter = adapter
        requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh_layout).setOnRefreshListener { viewModel.refresh() }
        // The returned listener is stored so that onDestroyView can remove exactly this instance.
        recyclerScrollListener = requireView().findViewById<RecyclerView>(ResourceIds.list_item).addPaginationListener(this)
    }
}
