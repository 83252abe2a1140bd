/*
 * Shows one book request with its paged comment list and lets the user like, comment on, delete,
 * refresh and page through it. prepareViews stores the request or its id in
 * BookRequestDetailViewModel; loadData and initListeners read what it stored, and both stop early
 * when neither is present. From then on, the view model's LiveData drives the screen: request
 * feeds the header and adapter, loadState the refresh spinner, itemsLiveData the list, and
 * commentState and deleteState the progress indicators. A like or comment that needs a login is
 * remembered in pendingAction and replayed in onActivityResult.
 */
package com.dravemex.book2.screen.bookRequest.detail

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.util.Analytics as AnalyticsHelper
import com.dravemex.book2.booklist.BaseFragment
import com.dravemex.book2.common.ext.addPaginationListener
import com.dravemex.book2.common.ext.makeAlertDialog
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.ext.makeVisible
import com.dravemex.book2.common.ext.observeFragmentEvents
import com.dravemex.book2.common.ext.showToast
import com.dravemex.book2.common.ext.startLoginForFragment
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.listener.PaginationCallback
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.common.constants.RefreshState
import com.dravemex.book2.repository.model.BookRequestModel
import com.dravemex.book2.repository.model.stateStr
import kotlinx.android.synthetic.main.fragment_book_request_detail.*
import java.util.Locale

class BookRequestDetailFragment : BaseFragment(), View.OnClickListener, PaginationCallback, ItemClickListener {

    /**
     * Scoped to this fragment, so loaded items and states outlive view recreation.
     */
    private val detailViewModel: BookRequestDetailViewModel by viewModels()
    /**
     * Holds "like" or "comment" while the login screen is open; onActivityResult replays it and
     * always clears it.
     */
    private var pendingAction: String? = null

    /**
     * Lazy, so imageManager is read on first use; one adapter lives as long as the fragment, which
     * is why onDestroyView detaches it from the list.
     */
    private val adapter: BookRequestDetailAdapter by lazy {
        BookRequestDetailAdapter(imageManager, this)
    }
    /**
     * Kept in a field so onDestroyView can unregister this exact instance.
     */
    private var commentTextWatcher: TextWatcher? = null
    /**
     * Keeps the listener returned by addPaginationListener for removal in onDestroyView.
     */
    private var scrollListener: RecyclerView.OnScrollListener? = null

    override fun getLayoutRes(): Int = R.layout.fragment_book_request_detail

    override fun prepareViews() {
        // get book request from argument (a notification brings only its id: a null here would reach the observer)
        (arguments?.getSerializable("request") as? BookRequestModel)?.let { detailViewModel.request.value = it }
        detailViewModel.requestId = arguments?.getString("request_id")
    }

    override fun loadData() {
        // With no request and no id there is nothing to load or observe.
        if (detailViewModel.request.value == null && detailViewModel.requestId.isNullOrBlank()) return
        val requestItems = detailViewModel.itemsLiveData.value
        // Fetches only on a fresh view model: when the view is recreated with items already
        // loaded, or a load already started, the retained data is reused.
        if (requestItems.isNullOrEmpty() && detailViewModel.loadState.value == RefreshState.NONE) {
            swipe_refresh_layout.isRefreshing = true
            detailViewModel.getRequestDetail()
        }
        // Observers use viewLifecycleOwner, so they detach with the view and receive the current
        // value again when it is recreated.
        detailViewModel.request.observe(viewLifecycleOwner) {
            adapter.updateRequest(it)
            updateDetails()
        }
        detailViewModel.loadState.observe(viewLifecycleOwner) {
            swipe_refresh_layout.isRefreshing = it == RefreshState.REFRESHING
        }
        detailViewModel.itemsLiveData.observe(viewLifecycleOwner) {
            // The refreshing flag and hasMorePages are read when the list is delivered, not stored
            // with it.
            adapter.submitList(
                it,
                detailViewModel.loadState.value == RefreshState.REFRESHING,
                detailViewModel.hasMorePages
            )
        }
        detailViewModel.messages.observeFragmentEvents(viewLifecycleOwner, this)
        // LOADING locks the send and clear controls; every other state unlocks them.
        detailViewModel.commentState.observe(viewLifecycleOwner) {
            if (it == RefreshState.LOADING) {
                layout_horizontal_progress.makeVisible()
                btn_send.isEnabled = false
                image_view_clear_comment_input.isEnabled = false
            } else {
                layout_horizontal_progress.makeGone()
                btn_send.isEnabled = true
                image_view_clear_comment_input.isEnabled = true
            }
            if (it == RefreshState.DONE) {
                clearCommentInput()
                // Resetting to NONE stops a redelivered DONE from clearing the input again after
                // view recreation; the NONE delivery only re-enables the controls.
                detailViewModel.commentState.value = RefreshState.NONE
            }
        }

        detailViewModel.deleteState.observe(viewLifecycleOwner) {
            when (it) {
                RefreshState.LOADING -> {
                    progress_bar_delete.makeVisible()
                }
                RefreshState.NONE -> {
                    progress_bar_delete.makeGone()
                }
                // Publishes the deleted request under "deleted_request" for the previous screen,
                // then leaves.
                RefreshState.DONE -> {
                    setFragmentResult("deleted_request", bundleOf("request" to detailViewModel.request.value))
                    findNavController().navigateUp()
                }
                else -> {}
            }
        }
    }

    private fun updateDetails() {
        // Nothing to show until the request arrives, e.g. when only an id was passed.
        val request = detailViewModel.request.value ?: return
        tvBookTitle.text = request.title
        val stateStr = getString(R.string.label_request_state)
        // label_request_state is used as a format pattern with the state text filled into its
        // placeholder.
        tvBookRequestState.text = String.format(Locale.getDefault(), stateStr, request.stateStr())

        // Show delete button only if request was created by the current user
        if (request.user.userId == SessionManager.getCurrentUser()?.userId) {
            image_view_delete.makeVisible()
        } else {
            image_view_delete.makeGone()
        }
    }

    override fun initListeners() {
        image_view_back.setOnClickListener(this)
        // The back button is wired before this guard so the user can still leave an empty screen.
        if (detailViewModel.request.value == null && detailViewModel.requestId.isNullOrBlank()) {
            requireContext().showToast("Sorry! We could not found your item. Please try again later.")
            return
        }
        btn_send.setOnClickListener(this)
        image_view_clear_comment_input.setOnClickListener(this)
        image_view_delete.setOnClickListener(this)
        // Disable change animator
        (list_item.itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
            false

        list_item.layoutManager = LinearLayoutManager(requireContext())
        list_item.adapter = adapter
        commentTextWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Whitespace-only text counts as empty: it hides the clear icon and greys out send.
            override fun onTextChanged(chars: CharSequence?, start: Int, before: Int, count: Int) {
                if (chars.isNullOrBlank()) {
                    image_view_clear_comment_input.makeGone()
                    disableSendButton()
                } else {
                    image_view_clear_comment_input.makeVisible()
                    enableSendButton()
                }
            }
        }
        edit_text_comment.addTextChangedListener(commentTextWatcher)
        scrollListener = list_item.addPaginationListener(this)
        swipe_refresh_layout.setOnRefreshListener {
            detailViewModel.refresh()
        }
    }

    override fun onDestroyView() {
        // Views are accessed null-safely because they may already be gone; detaching the adapter
        // stops the fragment-lived adapter from holding this view.
        list_item?.adapter = null
        swipe_refresh_layout?.setOnRefreshListener(null)
        scrollListener?.let {
            list_item?.removeOnScrollListener(it)
        }
        edit_text_comment?.removeTextChangedListener(commentTextWatcher)
        super.onDestroyView()
    }

    private fun clearCommentInput() {
        edit_text_comment.setText("")
        image_view_clear_comment_input.makeGone()
    }

    private fun disableSendButton() {
        btn_send.isEnabled = false
        // Greys the send icon by multiplying it with text_dark_5.
        btnSendImage.setColorFilter(
            ContextCompat.getColor(requireContext(), R.color.text_dark_5),
            PorterDuff.Mode.MULTIPLY
        )
    }

    private fun enableSendButton() {
        btn_send.isEnabled = true
        // Restores the accent tint by multiplying with button_accent_3.
        btnSendImage.setColorFilter(
            ContextCompat.getColor(requireContext(), R.color.button_accent_3),
            PorterDuff.Mode.MULTIPLY
        )
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.image_view_back -> findNavController().navigateUp()
            R.id.image_view_clear_comment_input -> {
                AnalyticsHelper.log("clear_input_pr")
                clearCommentInput()
            }
            R.id.btn_send -> onSubmitComment()
            R.id.image_view_delete -> showDeleteConfirmation()
        }
    }

    private fun showDeleteConfirmation() {
        val builder = requireContext().makeAlertDialog()
            .setTitle(getString(R.string.alert_title_delete))
            .setMessage(getString(R.string.message_do_u_want_to_delete_book_request))
            .setNegativeButton(getString(R.string.alert_no)) { _, _ ->
                AnalyticsHelper.log("al_prompt_del_rq_no_pr")
            }
            .setPositiveButton(getString(R.string.alert_yes)) { _, _ ->
                AnalyticsHelper.log("al_prompt_del_rq_ok_pr")
                detailViewModel.deleteRequest()
            }
            .setCancelable(false)
        showAlertDialog(builder)
    }

    private fun onSubmitComment() {
        AnalyticsHelper.log("submit_request_comment_pr")
        val content = edit_text_comment.text.toString()
        // Checked here as well because commentState re-enables send whatever the input holds.
        if (content.trim().isEmpty()) {
            showAlert(getString(R.string.error_empty_message))
            return
        }
        postCommentOrLogin()
    }

    /**
     * Reads the field at send time, so after a login the text then present is posted.
     */
    private fun postCommentOrLogin() {
        if (!SessionManager.isLoggedIn()) {
            pendingAction = "comment"
            startLoginForFragment()
        } else {
            // The input is cleared only when commentState reaches DONE, so a failed send keeps the
            // text.
            val content = edit_text_comment.text.toString()
            detailViewModel.sendComment(content)
        }
    }


    /**
     * Blocks a new page while more-loading or a refresh is in progress, so loads never overlap.
     */
    override val canLoadMore: Boolean get() {
        return detailViewModel.hasMorePages && detailViewModel.loadState.value != RefreshState.LOADING_MORE && detailViewModel.loadState.value != RefreshState.REFRESHING
    }

    override val loadedCount: Int get() {
        // Zero before the first list arrives.
        return (detailViewModel.itemsLiveData.value)?.size ?: 0
    }

    /**
     * Only the like button is handled; other actions are ignored.
     */
    override fun onItemClick(item: Any?, action: Int?, extra: Any?, dataType: String?) {
        if (action == R.id.btn_like) {
            // The event reflects the state before toggling: an already liked request logs
            // "dislike_request_pr".
            if (detailViewModel.request.value?.liked == true) {
                AnalyticsHelper.log("dislike_request_pr")
            } else {
                AnalyticsHelper.log("like_request_pr")
            }
            if (!SessionManager.isLoggedIn()) {
                pendingAction = "like"
                startLoginForFragment()
            } else {
                detailViewModel.likeRequest()
            }
        }

    }

    override fun loadMore() {
        detailViewModel.loadMore()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1021: result of the login screen started for a pending action
        if (requestCode == 1021 && resultCode == Activity.RESULT_OK) {
            // Replays the stored action; "comment" goes back through postCommentOrLogin, which
            // checks the login again.
            when (pendingAction) {
                "like" -> detailViewModel.likeRequest()
                "comment" -> postCommentOrLogin()
            }
            pendingAction = null
        }
    }
}
