/*
 * Lets the user post a book request made of a title and a description, then shows a done panel.
 * Every click goes through one onClick: the post button checks both fields and sends them to the
 * view model only when neither is blank. The view model's loadState drives the screen: LOADING
 * shows the spinner and locks the form, NONE unlocks it again, and DONE swaps the input content
 * for the done panel. The view model's messages are handed to observeActivityEvents, which shows
 * its one-off events.
 */
package com.dravemex.book2.screen.bookRequest.creator

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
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
import com.dravemex.book2.util.Analytics

class RequestBookCreatorActivity : BaseActivity(), View.OnClickListener {

    /**
     * The viewModels delegate scopes the view model to this activity, so an in-flight submit and
     * its state survive configuration changes.
     */
    private val viewModel by viewModels<RequestBookCreatorViewModel>()

    /**
     * Hides the soft keyboard for whichever view holds focus; when no view is focused it does
     * nothing.
     */
    private fun hideKeyboardKeepingFocus() {
        currentFocus?.let {
            it.hideKeyboard()
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_request_book_creator

    override fun initListeners() {
        // updateState is called with each loadState value; this is the only path from the view
        // model's progress to the views.
        viewModel.loadState.observe(this) {
            updateState(this, it)
        }
        viewModel.messages.observeActivityEvents(this, this)
    }

    /**
     * A tap on the background container is registered too, so tapping outside the fields dismisses
     * the keyboard.
     */
    override fun initData(bundle: Bundle?) {
        findViewById<ImageView>(ResourceIds.image_view_close).setOnClickListener(this)
        findViewById<MaterialCardView>(ResourceIds.view_button_post).setOnClickListener(this)
        findViewById<TextView>(ResourceIds.text_view_ok).setOnClickListener(this)
        findViewById<LinearLayout>(ResourceIds.layout_container).setOnClickListener(this)
        loadNativeAd(findViewById<FrameLayout>(ResourceIds.ad_view_container))
    }

    /**
     * A null view or an id not listed falls through to Unit and does nothing.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.image_view_close -> onBackPressed()
            R.id.view_button_post -> {
                submitRequest()
            }
            R.id.layout_container -> {
                this.hideKeyboardKeepingFocus()
            }

            // The OK button logs its own analytics event and then leaves the screen the same way
            // as the close button.
            R.id.text_view_ok -> {
                this.onRequestSubmitted()
            }

            else -> Unit
        }
    }

    private fun onRequestSubmitted() {
        Analytics.logEvent("submit_request_ok_pr")
        onBackPressed()
    }

    /**
     * Both fields are checked before either result is used, so one tap flags every blank field at
     * once. For example, title "Dune" with description "  " sets an error only on the description
     * and submits nothing. Errors set here are not cleared by this method.
     */
    private fun submitRequest() {
        Analytics.logEvent("submit_request_pr")
        // The field's text can be null or whitespace-only; isNullOrBlank treats both as empty.
        val etTitle = findViewById<AppCompatEditText>(ResourceIds.edit_text_title).text
        if (etTitle.isNullOrBlank()) {
            findViewById<AppCompatEditText>(ResourceIds.edit_text_title).error =
                getString(R.string.error_request_book_title_empty)
        }
        val etDescription =
            findViewById<AppCompatEditText>(ResourceIds.edit_text_description).text
        if (etDescription.isNullOrBlank()) {
            findViewById<AppCompatEditText>(ResourceIds.edit_text_description).error =
                getString(R.string.error_request_book_description_empty)
        }
        // toString takes a snapshot of the live Editable text. The strings go to the view model
        // untrimmed.
        if (!etTitle.isNullOrBlank() && !etDescription.isNullOrBlank()) {
            viewModel.submit(etTitle.toString(), etDescription.toString())
        }
    }

    /**
     * The post card gets both isClickable and isEnabled. Disabling the input layouts blocks typing
     * while a request is in flight.
     */
    private fun setFormEnabled(enabled: Boolean) {
        findViewById<MaterialCardView>(ResourceIds.view_button_post).isClickable =
            enabled
        findViewById<MaterialCardView>(ResourceIds.view_button_post).isEnabled =
            enabled
        findViewById<TextInputLayout>(ResourceIds.layout_input_title).isEnabled =
            enabled
        findViewById<TextInputLayout>(ResourceIds.layout_input_description).isEnabled =
            enabled
    }

    /**
     * A null state or any value other than the three handled is ignored. DONE does not reset the
     * spinner or re-enable the form; it only hides the input content and shows the done panel.
     */
    private fun updateState(activity: RequestBookCreatorActivity, state: RefreshState?) {
        when (state) {
            RefreshState.NONE -> {
                activity.findViewById<ProgressBar>(ResourceIds.progress_bar).visibility =
                    View.GONE
                activity.findViewById<TextView>(ResourceIds.text_view_post).visibility =
                    View.VISIBLE
                setFormEnabled(true)
            }
            RefreshState.LOADING -> {
                activity.findViewById<ProgressBar>(ResourceIds.progress_bar).visibility =
                    View.VISIBLE
                activity.findViewById<TextView>(ResourceIds.text_view_post).visibility =
                    View.GONE
                setFormEnabled(false)
            }
            RefreshState.DONE -> {
                activity.findViewById<ConstraintLayout>(ResourceIds.layout_input_content)
                    .makeGone()
                activity.findViewById<LinearLayout>(ResourceIds.layout_done)
                    .makeVisible()
            }
            else -> Unit
        }
    }

}
