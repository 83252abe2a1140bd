/*
 * Lists the books one user has listened to, with pull-to-refresh and a back button. The user
 * arrives as a serializable "user" argument, and prepareViews copies its id into the view model;
 * while that id is unset, a fetch returns an empty response. The view model's loadState drives the
 * swipe spinner. Its itemsLiveData goes to the shared book adapter without a footer, and its
 * messages are forwarded as fragment events. onDestroyView detaches the refresh listener and the
 * adapter from the views.
 */
package com.dravemex.book2.screen.bookListened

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
import com.dravemex.book2.common.ext.observeFragmentEvents
import com.dravemex.book2.repository.model.User

class BookListenedFragment : BaseBookListFragment(), View.OnClickListener {

    override val viewModel: BookListenedViewModel by viewModels()

    override fun getLayoutRes(): Int = R.layout.fragment_book_listened

    override fun prepareViews() {
        // Without a "user" argument the method returns here, and userId stays null.
        val user = arguments?.getSerializable("user") as User? ?: return
        viewModel.userId = user.userId
    }

    override fun loadData() {
        // A refresh starts only when no items are held and no refresh is running, so a recreated
        // view reuses the data already in the view model instead of fetching it again.
        if (viewModel.itemsLiveData.value.isNullOrEmpty()
            && viewModel.loadState.value != RefreshState.REFRESHING
        ) {
            viewModel.refresh()
        }
        viewModel.loadState.observe(viewLifecycleOwner) {
            requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh_layout).isRefreshing =
                it == RefreshState.REFRESHING
        }
        viewModel.itemsLiveData.observe(viewLifecycleOwner) {
            // Items that arrive while the state is still REFRESHING are submitted with animate set
            // to true. The spinner is switched off both here and by the loadState observer.
            val shouldPlaceholder = viewModel.loadState.value == RefreshState.REFRESHING
            bookAdapter.submitList(it, animate = shouldPlaceholder, showFooter = false)
            requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh_layout).isRefreshing = false
        }
        viewModel.messages.observeFragmentEvents(viewLifecycleOwner, this)
    }

    override fun initListeners() {
        val user = arguments?.getSerializable("user") as User?
        if (user != null) {
            requireView().findViewById<TextView>(ResourceIds.text_user_name).text = user.displayName
        }
        requireView().findViewById<ImageView>(ResourceIds.image_view_back).setOnClickListener(this)
        // The spinner starts on at once, and the first loadState or item emission turns it off.
        requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh_layout).isRefreshing = true
        requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh_layout).setOnRefreshListener {
            // A swipe during a running refresh is ignored, so a second request never overlaps the
            // first.
            if (viewModel.loadState.value != RefreshState.REFRESHING)
                viewModel.refresh()
        }
        requireView().findViewById<RecyclerView>(ResourceIds.recycler_view_books).adapter = bookAdapter
    }

    override fun onClick(view: View?) {
        if (view?.id == R.id.image_view_back) {
            findNavController().navigateUp()
        }
    }

    /**
     * The listener and the adapter are cleared before super runs, so the destroyed views keep no
     * reference to the refresh lambda or to the adapter.
     */
    override fun onDestroyView() {
        view?.findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh_layout)?.setOnRefreshListener(null)
        view?.findViewById<RecyclerView>(ResourceIds.recycler_view_books)?.adapter = null
        super.onDestroyView()
    }
}
