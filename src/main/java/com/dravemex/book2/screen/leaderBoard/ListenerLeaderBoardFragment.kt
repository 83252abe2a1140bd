/*
 * Shows the listener leaderboard in a pull-to-refresh list and opens a user's listened books when
 * a row is tapped. initListeners wires the back button, the title, the refresh gesture and the
 * adapter, and loadData starts a first load if needed and then observes the ViewModel's load state
 * and items. The ViewModel survives view recreation, so its cached items are shown again without a
 * new request.
 */
package com.dravemex.book2.screen.leaderBoard

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.util.Analytics
import com.dravemex.book2.booklist.BaseFragment
import com.dravemex.book2.common.ext.navigateWithInterstitialAd
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.common.constants.RefreshState
import com.dravemex.book2.repository.model.ListenerLeaderBoard

class ListenerLeaderBoardFragment : BaseFragment(), ItemClickListener {
    private val viewModel: ListenerLeaderBoardViewModel by viewModels()
    /**
     * Built lazily on first use and kept for the fragment's lifetime, so the same adapter is
     * attached again each time the view is recreated.
     */
    private val adapter by lazy { LeaderBoardAdapter(imageManager, this) }

    /**
     * Only ListenerLeaderBoard items react to taps; other list items are ignored. The tapped
     * entry's user is logged with its position and passed to the next screen under the "user" key.
     */
    override fun onItemClick(sender: Any?, position: Int?, item: Any?, tag: String?) {
        if (item is ListenerLeaderBoard) {
            Analytics.logEvent(
                "listener_leaderboard_user_pr",
                itemPosition = position
            )
            navigateWithInterstitialAd(
                R.id.action_open_book_listened,
                bundleOf("user" to item.user)
            )
        }
    }

    /**
     * The refresh listener and the adapter are cleared before super runs, because the adapter
     * outlives the view and would otherwise stay attached to the destroyed RecyclerView.
     */
    override fun onDestroyView() {
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener(null)
        view!!.findViewById<RecyclerView>(R.id.recycler_view).adapter = null
        super.onDestroyView()
    }

    override fun loadData() {
        // A refresh starts only when none is already running and no items are cached yet, so
        // coming back to the screen reuses the loaded list.
        if (viewModel.loadState.value != RefreshState.REFRESHING) {
            if (viewModel.itemsLiveData.value.isNullOrEmpty()) {
                viewModel.refresh()
            }
        }
        // Both observers are tied to viewLifecycleOwner, so they are removed when the view is
        // destroyed and registered again on the next loadData.
        viewModel.loadState.observe(viewLifecycleOwner, Observer { updateRefreshState(it) })
        viewModel.itemsLiveData.observe(viewLifecycleOwner, Observer { submitItems(it) })
    }

    override fun initListeners() {
        view!!.findViewById<ImageView>(R.id.iv_back).setOnClickListener { navigateBack(it) }
        // The title comes from the "name" argument; if that argument is absent, the title is set
        // to null.
        view!!.findViewById<TextView>(R.id.tv_title).text = arguments?.getString("name")
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener { requestRefresh() }
        view!!.findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
    }

    override fun getLayoutRes(): Int = R.layout.fragment_listener_leader_board

    companion object {
        //region Views
        private fun ListenerLeaderBoardFragment.navigateBack(v: View?) {
            findNavController().navigateUp()
        }

        private fun ListenerLeaderBoardFragment.updateRefreshState(state: RefreshState?) {
            view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing =
                state == RefreshState.REFRESHING
        }

        private fun ListenerLeaderBoardFragment.submitItems(data: List<Any>?) {
            adapter.submitList(data, false, false)
        }

        private fun ListenerLeaderBoardFragment.requestRefresh() {
            viewModel.refresh()
        }

        //endregion
    }
}
