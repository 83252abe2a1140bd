/*
 * Runs a feedback form where the user writes text, may pick an issue type from a bottom sheet, and
 * posts it through FeedbackViewModel. preInit copies the book id and title from the intent extras.
 * The view model's issueType is set either by preInit (0 when there is no book id) or by the
 * sheet's selection in onItemClick. The observer on loadState swaps the submit button between a
 * spinner and its label, locks the form during a post, and shows the done panel on success.
 */
package com.dravemex.book2.screen.feedback

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputLayout
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.booklist.BaseActivity
import com.dravemex.book2.common.constants.RefreshState
import com.dravemex.book2.common.ext.hideKeyboard
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.ext.makeVisible
import com.dravemex.book2.common.ext.observeActivityEvents
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.repository.model.BaseOption
import com.dravemex.book2.report.picker.ReportReasonSheet
import com.dravemex.book2.util.Analytics

class FeedbackActivity : BaseActivity(), View.OnClickListener, ItemClickListener {

    private val viewModel: FeedbackViewModel by viewModels()
    private var dialog: ReportReasonSheet? = null

    override fun getLayoutId(): Int = R.layout.activity_feedback

    override fun preInit() {
        viewModel.bookId = intent.extras?.getString("bookId")
        // Without a book id the issue-type row stays hidden (see initData), so the type is fixed
        // at 0 and the negative check in submitFeedback cannot block the post.
        if (viewModel.bookId.isNullOrBlank()) {
            viewModel.issueType = 0
        }
        intent.extras?.apply {
            // The title row is revealed only when the extras carry a title; otherwise it keeps its
            // layout visibility.
            getString("bookTitle")?.let { title ->
                findViewById<RelativeLayout>(ResourceIds.layout_book_title).makeVisible()
                findViewById<TextView>(ResourceIds.text_view_book_title).text = title
            }
        }
    }

    override fun initListeners() {
        // NONE re-enables the form, at rest or after a failed post; LOADING locks it while the
        // request runs; DONE replaces the input area with the done panel; other states are
        // ignored.
        viewModel.loadState.observe(this) {
            when (it) {
                RefreshState.NONE -> {
                    loadingDone()
                    setSubmitEnabled(true)
                }
                RefreshState.LOADING -> {
                    loadingBegin()
                    setSubmitEnabled(false)
                }
                RefreshState.DONE -> {
                    findViewById<ConstraintLayout>(ResourceIds.layout_input_content).makeGone()
                    findViewById<LinearLayout>(ResourceIds.layout_done).makeVisible()
                }
                else -> {}
            }
        }
        // Failure alerts that the view model posts to messages arrive through this subscription.
        viewModel.messages.observeActivityEvents(this, this)
    }

    override fun initData(savedInstanceState: Bundle?) {
        findViewById<ImageView>(ResourceIds.image_view_close).setOnClickListener(this)
        findViewById<TextView>(ResourceIds.text_view_ok).setOnClickListener(this)
        findViewById<MaterialCardView>(ResourceIds.view_button_post).setOnClickListener(this)
        // Tapping the container background hides the keyboard through onClick.
        findViewById<LinearLayout>(ResourceIds.layout_container).setOnClickListener(this)
        findViewById<RelativeLayout>(ResourceIds.layout_select_type).setOnClickListener(this)
        // The issue-type picker is offered only for feedback about a specific book.
        if (!viewModel.bookId.isNullOrBlank()) {
            findViewById<RelativeLayout>(ResourceIds.layout_select_type).makeVisible()
        }
        val adContainerView = findViewById<FrameLayout>(ResourceIds.ad_view_container)
        loadNativeAd(adContainerView)
    }

    private fun loadingBegin() {
        findViewById<ProgressBar>(ResourceIds.progress_bar_post).visibility = View.VISIBLE
        findViewById<TextView>(ResourceIds.text_view_post).visibility = View.GONE
    }

    private fun loadingDone() {
        findViewById<ProgressBar>(ResourceIds.progress_bar_post).visibility = View.GONE
        findViewById<TextView>(ResourceIds.text_view_post).visibility = View.VISIBLE
    }

    override fun onItemClick(v: Any?, position: Int?, data: Any?, action: String?) {
        // A null selection is accepted as well: it clears the label and sets issueType to -1, so
        // submitFeedback will ask for a type again; a BaseOption whose value is not an Int also
        // yields -1.
        if (data == null || data is BaseOption) {
            val option = data as BaseOption?
            Analytics.logEvent("issue_type_selected", value = option?.value?.toString())
            findViewById<TextView>(ResourceIds.text_view_issue_type).text = option?.label
            viewModel.issueType = option?.value as? Int ?: -1
            dialog?.dismiss()
        }
    }

    override fun onClick(v: View?) {
        // Every view registered in initData routes here by its id.
        when (v?.id) {
            R.id.image_view_close -> close()
            R.id.view_button_post -> submitFeedback()
            R.id.text_view_ok -> onSubmitSuccess()
            R.id.layout_select_type -> showIssueTypeDialog()
            R.id.layout_container -> hideKeyboardKeepingFocus()
        }
    }

    private fun hideKeyboardKeepingFocus() {
        currentFocus?.hideKeyboard()
    }

    private fun close() {
        onBackPressed()
    }

    private fun onSubmitSuccess() {
        Analytics.logEvent("submit_issue_ok_pr")
        onBackPressed()
    }

    private fun submitFeedback() {
        Analytics.logEvent("submit_issue_pr")
        val content = findViewById<AppCompatEditText>(ResourceIds.edit_text_content).text
        // The text is checked before the issue type, so an empty field shows its own error even
        // when no type is chosen.
        if (content.isNullOrBlank()) {
            findViewById<AppCompatEditText>(ResourceIds.edit_text_content).error = getString(R.string.error_feedback_empty)
            return
        }
        if (viewModel.issueType < 0) {
            showAlertFromResource(R.string.error_do_not_select_issue_type)
            return
        }
        viewModel.submit(findViewById<AppCompatEditText>(ResourceIds.edit_text_content).text.toString())
    }

    private fun showIssueTypeDialog() {
        Analytics.logEvent("issue_type_pr")
        // Any earlier sheet is dismissed and detached before a new one is created, so only the
        // newest sheet reports a selection to onItemClick.
        dialog?.dismiss()
        dialog?.setCallback(null)
        dialog = ReportReasonSheet.newInstance(this).apply {
            show(this@FeedbackActivity.supportFragmentManager, null)
        }
    }

    /**
     * The card gets both flags so it neither takes clicks nor looks enabled, and the text field is
     * locked with it so the content stays fixed while a request runs.
     */
    private fun setSubmitEnabled(enabled: Boolean) {
        findViewById<MaterialCardView>(ResourceIds.view_button_post).run {
            isClickable = enabled
            isEnabled = enabled
        }
        findViewById<TextInputLayout>(ResourceIds.text_input_layout_content).run {
            isEnabled = enabled
        }
    }

    override fun onDestroy() {
        // The sheet's callback is cleared and the reference dropped, so the sheet keeps no link to
        // this activity after it is destroyed.
        dialog?.setCallback(null)
        dialog?.dismiss()
        dialog = null
        super.onDestroy()
    }
}
