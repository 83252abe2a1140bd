/*
 * Displays recent search keywords from a view model and forwards taps on them. The adapter calls
 * back into this fragment's onItemClick, which re-tags the event and passes it to the stored
 * listener. initListeners and loadData both need the view to exist: initListeners dereferences it
 * with !!, and loadData observes on viewLifecycleOwner, which throws before a view is created.
 * onDestroyView detaches the adapter before the view goes away.
 */
package com.dravemex.book2.screen.main.search

import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.booklist.BaseFragment
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.ext.makeVisible
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.screen.main.search.recently.SearchRecentAdapter
import com.dravemex.book2.screen.main.search.recently.SearchRecentViewModel

/**
 * Shows the recently searched keywords and passes taps on to the listener given through create or
 * setListener.
 */
class SearchRecentFragment : BaseFragment(true), ItemClickListener {

    /**
     * The listener is kept only in a field, so a fragment that the system recreates through the
     * no-argument constructor has none until setListener is called again.
     */
    companion object Factory {
        /**
         * Create new instance of [SearchRecentFragment] with the given click listener
         */
        fun create(listener: ItemClickListener): SearchRecentFragment =
            SearchRecentFragment().apply { this.setListener(listener) }
    }

    /**
     * While this is null, taps are dropped.
     */
    private var listener: ItemClickListener? = null
    /**
     * Lazy, so there is one adapter per fragment instance, and it is reused across view
     * recreations. It gets this fragment as its click listener.
     */
    private val adapter by lazy { SearchRecentAdapter(this) }
    /**
     * viewModels() scopes the model to this fragment, so the list survives configuration changes.
     */
    private val viewModel: SearchRecentViewModel by viewModels()

    override fun getLayoutRes(): Int {
        return R.layout.fragment_search_recent
    }

    /**
     * A null or empty list hides the header and the list together. Otherwise both are shown and
     * the adapter receives the keywords.
     */
    private fun updateRecentList(list: List<String>?) {
        if (list.isNullOrEmpty()) {
            view?.findViewById<TextView>(ResourceIds.recent_header)?.makeGone()
            view?.findViewById<RecyclerView>(ResourceIds.recent_list)?.makeGone()
        } else {
            view?.findViewById<TextView>(ResourceIds.recent_header)?.makeVisible()
            view?.findViewById<RecyclerView>(ResourceIds.recent_list)?.makeVisible()
            adapter.updateItems(list)
        }
    }

    fun setListener(listener: ItemClickListener?) {
        this.listener = listener
    }

    /**
     * Every tap is re-tagged as "recent" and keeps the tapped position and keyword. Nothing
     * happens if no listener was set.
     */
    override fun onItemClick(type: Any?, position: Int?, data: Any?, extra: String?) {
        // extra is not passed on.
        listener?.onItemClick("recent", position, data)
    }

    override fun onDestroyView() {
        // The adapter is a fragment field that outlives the view. Detaching it here drops the
        // RecyclerView's hold on it.
        view!!.findViewById<RecyclerView>(ResourceIds.recent_list).adapter = null
        super.onDestroyView()
    }

    override fun loadData() {
        // Bound to viewLifecycleOwner, so updates stop once the view is destroyed.
        viewModel.recentList.observe(viewLifecycleOwner) { list ->
            updateRecentList(list)
        }
    }

    override fun initListeners() {
        // The same lazily created adapter is attached to each new view, because onDestroyView
        // clears it from the old one.
        view!!.findViewById<RecyclerView>(ResourceIds.recent_list).adapter = adapter
        loadNativeAd(view!!.findViewById<FrameLayout>(ResourceIds.ad_container))
    }
}
