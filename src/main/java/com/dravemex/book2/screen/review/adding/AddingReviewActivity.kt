/*
 * Screen for writing a new book review or editing an existing one. preInit copies the book, review
 * and starting rating from the intent extras into AddingReviewViewModel, and initData fills the
 * views from those values. Tapping post hands the typed text to the view model. observeState
 * mirrors the view model's loadState: it disables the form while loading, re-enables it on NONE,
 * and on DONE returns the saved review to the caller with RESULT_OK.
 */
package com.dravemex.book2.screen.review.adding

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RatingBar
import androidx.activity.viewModels
import androidx.core.os.bundleOf
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.booklist.BaseActivity
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.common.constants.RefreshState
import com.dravemex.book2.common.ext.hideKeyboard
import com.dravemex.book2.common.ext.observeActivityEvents
import com.dravemex.book2.common.ext.showActivityToastRes
import com.dravemex.book2.common.image.GlideImages
import com.dravemex.book2.common.image.ImageLoader
import com.dravemex.book2.repository.model.Book
import com.dravemex.book2.repository.model.Review
import com.dravemex.book2.screen.webview.WebViewActivity
import com.dravemex.book2.util.Analytics
import com.dravemex.book2.util.RemoteConfigValues
import kotlinx.android.synthetic.main.activity_adding_review.*

class AddingReviewActivity : BaseActivity(), View.OnClickListener {
    private val viewModel: AddingReviewViewModel by viewModels()
    private val imageManager by lazy { GlideImages.with(this) }
    override fun getLayoutId() = R.layout.activity_adding_review

    override fun preInit() {
        val bundle = intent?.extras ?: return
        viewModel.book = bundle.getSerializable("book") as? Book
        val review = bundle.getSerializable("review") as? Review
        // A review whose id is "can_review" is handled like no review at all, so the screen starts
        // a new review at the passed rating (0 if absent) instead of editing.
        if (review == null || review.id == "can_review") {
            viewModel.rating = bundle.getFloat("rating", 0f)
        } else {
            viewModel.review = review
            viewModel.rating = review.rate

        }
    }

    override fun initListeners() {
        // Every loadState change drives the progress bar, the form state and finishing the screen.
        viewModel.loadState.observe(this, { observeState(it) })
        viewModel.messages.observeActivityEvents(
            this,
            this
        )
    }

    override fun initData(bundle: Bundle?) {
        image_view_close.setOnClickListener(this)
        view_button_post.setOnClickListener(this)
        text_view_button_notice_more_detail.setOnClickListener(this)
        text_view_button_notice_got_it.setOnClickListener(this)
        // Attached before the rating bar is filled below, so programmatic rating updates also
        // reach onRatingChanged, with fromUser false.
        rating_bar.setOnRatingBarChangeListener(this::onRatingChanged)

        text_view_title.text = viewModel.book?.title
        ImageLoader.loader.loadUrlAlternate(imageManager, viewModel.book?.image, image_book)

        // The policy notice keeps appearing on each visit until dismissNotice records in
        // SessionManager that it was shown.
        if (!SessionManager.isReviewNoticeShown() && card_view_review_policy.visibility != View.VISIBLE) {
            card_view_review_policy.visibility = View.VISIBLE
        }

        // A new review starts with posting unclickable until a rating above zero is picked. An
        // edit preloads the stored rating and text, allows posting at once and shows the edit
        // title.
        if (viewModel.review == null) {
            rating_bar.rating = viewModel.rating
            view_button_post.isClickable = false
        } else {
            rating_bar.rating = viewModel.review!!.rate
            edit_text.setText(viewModel.review!!.content)
            view_button_post.isClickable = true
            text_view_title_screen.text = getString(R.string.label_edit_review_book)
        }
        // Tapping the background hides the keyboard but leaves focus where it is.
        layout_container.setOnClickListener(this)

        loadNativeAd(ad_view_container)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.image_view_close -> goBack()
            R.id.view_button_post -> submitReview()
            R.id.text_view_button_notice_more_detail -> openCommentPolicy()
            R.id.text_view_button_notice_got_it -> dismissNotice()
            R.id.layout_container -> hideKeyboardKeepingFocus()
        }
    }

    private fun hideKeyboardKeepingFocus() {
        currentFocus?.let { it.hideKeyboard() }
    }

    private fun goBack() {
        onBackPressed()
    }

    private fun dismissNotice() {
        Analytics.logEvent("got_it_review_pr")
        SessionManager.markReviewNoticeShown()
        card_view_review_policy.visibility = View.GONE
    }

    private fun submitReview() {
        Analytics.logEvent("submit_review_pr")
        viewModel.submitReview(edit_text.text.toString())
    }

    private fun openCommentPolicy() {
        Analytics.logEvent("comment_policy_pr")
        val policyUrl = RemoteConfigValues.commentPolicyUrl
        val bundle = bundleOf("url" to policyUrl, "title" to getString(R.string.title_comment_posting_policy))
        val intent = Intent(this, WebViewActivity::class.java)
        bundle.let(intent::putExtras)
        startActivity(intent)
    }

    override fun onDestroy() {
        // The ?. call allows the synthetic view lookup to return null here.
        rating_bar?.onRatingBarChangeListener = null
        super.onDestroy()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onRatingChanged(bar: RatingBar, rating: Float, fromUser: Boolean) {
        if (fromUser) {
            viewModel.rating = rating
        }
        view_button_post.isClickable = rating > 0f
    }

    // The post button is gated through isClickable, while the rating bar and text input are
    // disabled outright.
    private fun setFormEnabled(enabled: Boolean) {
        view_button_post.isClickable = enabled
        rating_bar.isEnabled = enabled
        text_input_layout.isEnabled = enabled
    }

    private fun observeState(state: RefreshState?) {
        when (state) {
            RefreshState.NONE -> {
                progress_bar.visibility = View.GONE
                text_view_post.visibility = View.VISIBLE
                setFormEnabled(true)
            }
            // By this point viewModel.review holds the review the server returned, so the caller
            // receives the saved version, not the one passed in.
            RefreshState.DONE -> {
                showActivityToastRes(R.string.message_review_posted)
                val intent = Intent()
                intent.putExtras(Bundle().apply {
                    putSerializable("review", viewModel.review)
                })
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
            RefreshState.LOADING -> {
                progress_bar.visibility = View.VISIBLE
                text_view_post.visibility = View.GONE
                setFormEnabled(false)
            }
            else -> Unit
        }
    }
}
