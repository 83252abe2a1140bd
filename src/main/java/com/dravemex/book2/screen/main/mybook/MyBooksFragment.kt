/*
 * Shows the user's saved books in a two-column grid with pull-to-refresh, opening a book, a
 * selection mode for marking and deleting books, and a button to the download list. initListeners
 * wires the buttons, the refresh layout and the RecyclerView. loadData then asks MyBooksViewModel
 * to load and observes its books, selection flag and selected count, and each observer updates the
 * adapter or the toolbar icons. Taps on book cells arrive in onResult, which either toggles a
 * book's selected flag or opens the detail screen. onDestroyView leaves selection mode and
 * detaches the adapter.
 */
package com.dravemex.book2.screen.main.mybook

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.booklist.BaseFragment
import com.dravemex.book2.callback.ResultCallback
import com.dravemex.book2.common.ext.makeAlertDialog
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.ext.makeVisible
import com.dravemex.book2.common.ext.navigateWithInterstitialAd
import com.dravemex.book2.util.Analytics as AnalyticsHelper
import com.dravemex.book2.util.AppLogger
import com.dravemex.book2.repository.model.Book
import com.dravemex.book2.screen.downloader.ListItemDownloadingActivity
import java.util.Locale

class MyBooksFragment : BaseFragment(), ResultCallback<Book>, View.OnClickListener {
    private val viewModel: MyBooksViewModel by viewModels()

    /**
     * Kept in a field that outlives the view; initListeners reuses an existing adapter instead of
     * building a new one.
     */
    private var adapter: BookAdapter? = null

    // The header and the native ad rows span both columns
    private val spanSizeLookup: GridLayoutManager.SpanSizeLookup by lazy {
        object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(index: Int): Int {
                // The 2 must match the span count given to GridLayoutManager in initListeners, and
                // indices 0 and 1 must match the header and ad positions in
                // BookAdapter.getItemViewType.
                return if (index == 0 || index == 1) 2 else 1
            }
        }
    }

    override fun initListeners() {
        requireView().findViewById<ImageView>(R.id.image_view_selection).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.image_view_delete).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.image_view_downloader).setOnClickListener(this)
        // The spinner starts on and is turned off in onBooksChanged once a list arrives.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = true
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener(this::onRefresh)
        adapter = adapter ?: BookAdapter(imageManager, this)
        val layoutManager = GridLayoutManager(context, 2)
        layoutManager.spanSizeLookup = spanSizeLookup
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
    }

    private fun showDeleteConfirmation() {
        AnalyticsHelper.log("delete_selected_pr")
        // The plural message is chosen only when more than one book is selected: a count of 3
        // formats the plural string with 3, a count of 1 the singular string with 1. The delete
        // icon that leads here is visible only while the count is above zero.
        showAlertDialog(
            requireContext()
                .makeAlertDialog()
                .setTitle(R.string.alert_title_delete)
                .setMessage(
                    String.format(
                        Locale.getDefault(),
                        getString(if (viewModel.selectedCount.value!! > 1) R.string.are_you_sure_to_delete_books else R.string.are_you_sure_to_delete_book),
                        viewModel.selectedCount.value!!
                    )
                )
                .setNegativeButton(R.string.alert_cancel) { _, _ -> onDeleteCancelled() }
                .setPositiveButton(R.string.alert_yes) { _, _ -> onDeleteConfirmed() }
                .setCancelable(true)
        )
    }

    private fun onDeleteCancelled() {
        AnalyticsHelper.log("delete_selected_cancel_pr")
    }

    private fun onDeleteConfirmed() {
        AnalyticsHelper.log("delete_selected_ok_pr")
        viewModel.deleteSelectedBooks()
    }

    private fun openDownloads() {
        AnalyticsHelper.log("open_download_pr")
        startActivity(Intent(requireContext(), ListItemDownloadingActivity::class.java))
    }

    private fun toggleSelectionMode() {
        if (viewModel.selectionEnabled.value == true) {
            AnalyticsHelper.log("disable_selection_pr")
        } else {
            AnalyticsHelper.log("enable_selection_pr")
        }
        viewModel.toggleSelection()
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_book_self
    }

    override fun loadData() {
        viewModel.loadBooks()
        // Observers are bound to viewLifecycleOwner, so they stop with the view and are registered
        // again when loadData runs for a new view.
        viewModel.books.observe(viewLifecycleOwner, this::onBooksChanged)
        viewModel.selectionEnabled.observe(viewLifecycleOwner, this::onSelectionModeChanged)
        viewModel.selectedCount.observe(viewLifecycleOwner, this::onSelectedCountChanged)
    }

    private fun onBooksChanged(books: List<Book>?) {
        // An empty result becomes a single placeholder Book with an empty id whose title is the
        // empty message. This gives the adapter a book for its header row, and onResult ignores
        // taps on it because of the empty id.
        if (books == null || books.isEmpty()) {
            requireView().findViewById<View>(R.id.image_view_selection).makeGone()
            // Placeholder item that shows the empty message
            adapter?.setBooks(
                listOf(
                    Book(
                        "",
                        getString(R.string.not_any_book_in_bookmark)
                    )
                )
            )
        } else {
            requireView().findViewById<View>(R.id.image_view_selection).makeVisible()
            AppLogger.LOGGER.log(books.toString())
            adapter?.setBooks(books)
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
    }

    private fun onSelectionModeChanged(enabled: Boolean?) {
        adapter?.setSelectionEnabled(enabled!!)
        // The toggle icon is tinted with the success colour while selection mode is on and with
        // the muted text colour otherwise.
        requireView()
            .findViewById<ImageView>(R.id.image_view_selection)
            .setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    if (enabled!!) R.color.colorSuccess else R.color.text_dark_3
                )
            )
    }

    private fun onSelectedCountChanged(count: Int?) {
        // The delete icon and the count label show only while at least one book is selected: a
        // count of 2 shows both with the label "2", and a count of 0 hides both.
        requireView().findViewById<ImageView>(R.id.image_view_delete).visibility =
            if (count!! > 0) View.VISIBLE else View.GONE


        requireView().findViewById<TextView>(R.id.text_view_selected_count).visibility = if (count > 0) {
            requireView().findViewById<TextView>(R.id.text_view_selected_count).text = count.toString()
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private fun onRefresh() {
        viewModel.loadBooks()
    }

    override fun onResult(result: Book?, position: Int?) {
        if (result == null || result.id.isEmpty()) return
        // In selection mode the tap flips selected on the Book object the adapter already holds
        // and moves the view model's count by one. notifyItemChanged then rebinds just that cell,
        // so BookViewHolder redraws its checkbox.
        if (viewModel.selectionEnabled.value!!) {
            if (result.selected == 1) {
                result.selected = 0
                AnalyticsHelper.log(
                    "editor_unselect_item_pr",
                    position = position,
                    id = result.id,
                    title = result.title
                )
                viewModel.adjustSelectedCount(-1)
            } else {
                result.selected = 1
                AnalyticsHelper.log(
                    "editor_select_item_pr",
                    position = position,
                    id = result.id,
                    title = result.title
                )
                viewModel.adjustSelectedCount(1)
            }
            adapter?.notifyItemChanged(position!!)
        } else {
            AnalyticsHelper.log("select_item", position = position, id = result.id, title = result.title)
            // Outside selection mode the tapped Book is put serialized under the key "book" and
            // handed to the detail destination through navigateWithInterstitialAd.
            val bundle = Bundle()
            bundle.putSerializable("book", result)
            navigateWithInterstitialAd(
                R.id.action_open_book_detail_fragment,
                bundle
            )
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.image_view_selection -> toggleSelectionMode()
            R.id.image_view_delete -> showDeleteConfirmation()
            R.id.image_view_downloader -> openDownloads()
        }
    }

    override fun onDestroyView() {
        // Turning selection off here means a recreated view starts outside selection mode.
        if (viewModel.selectionEnabled.value!!) {
            viewModel.toggleSelection()
        }
        // The adapter field outlives the view, so clearing the RecyclerView's adapter and the
        // refresh listener removes the links between retained objects and the destroyed views.
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.setOnRefreshListener(null)
        view?.findViewById<RecyclerView>(R.id.recycler_view)?.adapter = null
        super.onDestroyView()
    }
}
