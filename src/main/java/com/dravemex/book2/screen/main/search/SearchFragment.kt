/*
 * Runs the book search screen: a keyword from the text field or from a recent-search entry goes
 * into SearchViewModel, the refresh spinner is shown and a refresh is started. loadData observes
 * the view model's items and load state, and draws the result list, a not-found message or the
 * recent-searches placeholder from them. While a refresh runs, updateRefreshState removes the
 * recent-searches child fragment. initListeners keeps the text watcher and the scroll listener in
 * fields so that onDestroyView can detach those same instances.
 */
package com.dravemex.book2.screen.main.search

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.fragment.app.findFragment
import androidx.fragment.app.viewModels
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.util.Analytics
import com.dravemex.book2.booklist.BaseBookListFragment
import com.dravemex.book2.common.ext.addPaginationListener
import com.dravemex.book2.common.ext.hideKeyboard
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.ext.makeVisible
import com.dravemex.book2.common.ext.observeFragmentEvents
import com.dravemex.book2.common.constants.RefreshState
import kotlinx.android.synthetic.main.fragment_search.*
import java.util.Locale

class SearchFragment: BaseBookListFragment(), View.OnClickListener {

    override val viewModel: SearchViewModel by viewModels()

    /**
     * Kept so that onDestroyView removes the same watcher instance that initListeners added.
     */
    private var textWatcher: TextWatcher? = null
    override fun getLayoutRes(): Int {
        return R.layout.fragment_search
    }

    /**
     * Only IME_ACTION_SEARCH with a non-blank trimmed keyword starts a search, so "  dune "
     * searches for "dune". Every action still clears focus, hides the keyboard and returns true,
     * so the event is always consumed.
     */
    private val editorActionListener by lazy {  TextView.OnEditorActionListener { v, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            val keyword = v.text.toString().trim()
            if (keyword.isNotBlank()) {
                viewModel.keyword = keyword
                Analytics.logEvent(
                    "search",
                    keyword = viewModel.keyword
                )
                // The list may have been hidden by the empty state, so it is shown and the spinner
                // started before the refresh begins.
                swipe_refresh_layout.makeVisible()
                swipe_refresh_layout.isRefreshing = true
                viewModel.refresh()
            }
        }
        v.clearFocus()
        v.hideKeyboard()
        return@OnEditorActionListener true
    } }

    private fun updatePlaceholder() {
        // Without a keyword or results, the placeholder shows the recent searches
        if (viewModel.keyword.isNullOrBlank() && viewModel.itemsLiveData.value.isNullOrEmpty()) {
            text_view_notice.makeVisible()
            layout_placeholder.makeVisible()
            // findFragment throws when no fragment is attached to the placeholder, so the
            // exception is treated as "none yet".
            val recentFragment = try {
                layout_placeholder.findFragment<SearchRecentFragment>()
            } catch (ignore: Exception) {
                null
            }

            // Only adds a recent-searches fragment when none is found, so there is never a second
            // one. The "search_recent" tag is what updateRefreshState looks up later.
            if (recentFragment == null) {
                val fragment = SearchRecentFragment.create(this)
                childFragmentManager.beginTransaction().run {
                    replace(R.id.layout_placeholder, fragment, "search_recent")
                    commit()
                }
            }

        } else {

            layout_placeholder.removeAllViews()
            layout_placeholder.makeGone()
            text_view_notice.makeGone()
        }
    }

    private fun clearSearchInput() {
        Analytics.logEvent("search_input_clear_pr")
        edit_text_search.setText("")
    }

    private fun showSearchResults(list: List<Any>?) {

        // Passes whether a refresh is running and whether more pages remain, together with the
        // list.
        bookAdapter.submitList(
            list,
            viewModel.loadState.value == RefreshState.REFRESHING,
            viewModel.hasMorePages
        )
        layout_placeholder.removeAllViews()
        layout_placeholder.makeGone()
        text_view_notice.makeGone()
        // A null or empty list hides the list and shows the not-found text with the keyword, or
        // with an empty string when the keyword is null.
        if (list.isNullOrEmpty()) {
            swipe_refresh_layout.makeGone()
            layout_empty.makeVisible()
            text_no_search_result.text =
                String.format(
                    Locale.getDefault(), getString(R.string.not_found_search_book),
                    viewModel.keyword.orEmpty()
                )
        } else {
            swipe_refresh_layout.makeVisible()
            layout_empty.makeGone()
        }
    }

    private fun updateRefreshState(state: RefreshState?) {
        if (state == RefreshState.REFRESHING) {
            // Only sets the spinner if it is not already showing, so it is not set again when the
            // user's pull gesture started it.
            if (!swipe_refresh_layout.isRefreshing) {
                swipe_refresh_layout.isRefreshing = true
            }
            layout_placeholder.removeAllViews()
            layout_placeholder.makeGone()
            text_view_notice.makeGone()
            layout_empty.makeGone()
            val recentFragment = childFragmentManager.findFragmentByTag("search_recent")
            if (recentFragment != null) {
                (recentFragment as? SearchRecentFragment)?.setListener(null)
                childFragmentManager.beginTransaction().remove(recentFragment).commit()
            }
        } else {
            swipe_refresh_layout.isRefreshing = false
        }
    }

    private fun onRefreshRequested() {
        // Ignores a pull-to-refresh while a load is already running, so two refreshes never
        // overlap.
        if (viewModel.loadState.value == RefreshState.REFRESHING) {
            return
        }
        viewModel.refresh()
    }

    override fun loadData() {
        // When the view is recreated during a load that is still running, the spinner is restored
        // before the observers below report the state.
        if (viewModel.loadState.value == RefreshState.REFRESHING) {
            swipe_refresh_layout.makeVisible()
            swipe_refresh_layout.isRefreshing = true
        }

        viewModel.itemsLiveData.observe(viewLifecycleOwner) { list ->
            showSearchResults(list)
        }
        viewModel.loadState.observe(viewLifecycleOwner) { state ->
            updateRefreshState(state)
        }
        viewModel.messages.observeFragmentEvents(viewLifecycleOwner, this)
    }

    /**
     * String data comes from a recent-search entry. It fills the field and searches as the editor
     * action does, but without trimming or a blank check. Any other data goes to the base class.
     */
    override fun onItemClick(type: Any?, position: Int?, data: Any?, extra: String?) {
        if (data is String) {
            Analytics.logEvent("search_recent_pr", keyword = data)
            edit_text_search.setText(data)
            viewModel.keyword = data
            swipe_refresh_layout.makeVisible()
            swipe_refresh_layout.isRefreshing = true
            viewModel.refresh()
        } else {
            super.onItemClick(type, position, data, extra)
        }
    }

    override fun initListeners() {
        swipe_refresh_layout.setOnRefreshListener {
            onRefreshRequested()
        }
        list_books.adapter = bookAdapter
        // Sets the initial placeholder once at setup. After that, the observers in loadData update
        // the layout.
        updatePlaceholder()

        edit_text_search.setOnEditorActionListener(
            editorActionListener
        )
        image_view_clear_text.setOnClickListener(this)
        edit_text_search
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (s.isNullOrEmpty()) {
                        image_view_clear_text?.makeGone()
                    } else {
                        image_view_clear_text?.makeVisible()
                    }
                }

                override fun afterTextChanged(s: Editable?) {
                }
            }.also { textWatcher = it })

        scrollListener = list_books.addPaginationListener(this)
    }

    override fun onDestroyView() {
        // Removes the listeners and the adapter before super.onDestroyView so the old views keep
        // no references back to this fragment.
        edit_text_search.removeTextChangedListener(textWatcher)
        activity?.currentFocus?.hideKeyboard()
        scrollListener?.let {
            list_books.removeOnScrollListener(it)
        }
        list_books?.adapter = null
        swipe_refresh_layout
            ?.setOnRefreshListener(null)
        super.onDestroyView()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The clear button is the only view registered with this listener.
            R.id.image_view_clear_text -> clearSearchInput()

        }
    }
}
