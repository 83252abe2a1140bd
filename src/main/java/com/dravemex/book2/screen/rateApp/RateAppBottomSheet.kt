/*
 * Shows a bottom sheet that asks the user to rate the app and routes the answer by star count.
 * After the click listeners are wired in initViews, a submit reads the rating bar and ignores
 * anything below one star. Otherwise it stores the whole-star value through DataCacheRepository
 * and SessionManager in a coroutine. Then it either opens a feedback-email prompt (below four
 * stars) or thanks the user and opens the store rating (four or more). Each close, exit and
 * finishing path logs an analytics event and ends with dismissAllowingStateLoss.
 */
package com.dravemex.book2.screen.rateApp

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.lifecycle.lifecycleScope
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.booklist.BaseBottomSheetDialog
import com.dravemex.book2.common.ext.getAppName
import com.dravemex.book2.common.ext.makeAlertDialog
import com.dravemex.book2.common.ext.sendEmail
import com.dravemex.book2.common.ext.rateApp
import com.dravemex.book2.common.ext.showContextToastRes
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.util.Analytics as AnalyticsHelper
import com.dravemex.book2.repository.db.DataCacheRepository
import kotlinx.coroutines.launch
import java.util.Locale

class RateAppBottomSheet : BaseBottomSheetDialog(), View.OnClickListener {

    override fun getLayoutRes(): Int = R.layout.bottom_sheet_rate_app

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(ResourceIds.image_view_close).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(ResourceIds.btn_exit).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(ResourceIds.btn_submit).setOnClickListener(this)
        // The message template's placeholder is filled with the app name, formatted with the
        // device's default locale.
        requireView().findViewById<TextView>(ResourceIds.text_view_message_rate_on_exit).text =
            String.format(Locale.getDefault(), getString(R.string.message_rate_on_exit), context?.getAppName())
    }

    /**
     * Close and exit log different analytics events but otherwise behave the same. Submit is the
     * only path that can keep the sheet open.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.image_view_close -> {
                AnalyticsHelper.log("rate_app_op_close_pr")
                dismissAllowingStateLoss()
            }

            R.id.btn_exit -> onExitPressed()
            R.id.btn_submit -> onSubmitPressed()
        }
    }

    private fun onExitPressed() {
        AnalyticsHelper.log("rate_app_op_exit_pr")
        dismissAllowingStateLoss()
    }

    private fun onSubmitPressed() {
        val ratingBar = requireView().findViewById<AppCompatRatingBar>(ResourceIds.rating_bar)
        val rate = ratingBar.rating
        // The raw float rating is logged before validation, so zero-star submits are recorded too.
        AnalyticsHelper.log("rate_app_op_submit_pr", value = rate.toString())
        // A zero rating shows a toast and returns early, leaving the sheet open and nothing
        // stored.
        if (rate < 1) {
            context?.let { it.showContextToastRes(R.string.error_empty_rating, Toast.LENGTH_SHORT) }
            return
        }
        // The save runs in the view's lifecycle scope, so it does not block the dialog choice
        // below. toInt() truncates, so 3.5 stars is stored as 3 and 4.5 as 4.
        viewLifecycleOwner.lifecycleScope.launch {
            DataCacheRepository.getInstance()?.setLastUserRate(rate.toInt())
            SessionManager.getInstance()?.lastUserRate = rate.toInt()
        }
        // Low ratings ask for feedback instead of opening the store page
        if (rate < 4) {
            // For example, 3.5 stars is below 4, so the sheet stays open behind the contact
            // dialog.
            showContactDialog()
        } else {
            context?.let { it.showContextToastRes(R.string.message_thank_for_rate) }
            context?.let { it.rateApp() }
            dismissAllowingStateLoss()
        }
    }

    /**
     * Because the dialog cannot be cancelled, the user must pick Skip or Send, and both choices
     * dismiss the sheet. Send first hands off a feedback email whose subject starts with the app
     * name.
     */
    private fun showContactDialog() {
        val builder = requireContext().makeAlertDialog()
            .setTitle("Alert")
            .setMessage(getString(R.string.prompt_request_to_contact_on_inconvenience_context))
            .setNegativeButton("Skip") { _, _ -> dismissAllowingStateLoss() }
            .setPositiveButton("Send") { _, _ ->
                context?.sendEmail(
                    "contact@mail.example",
                    "${context?.getAppName()}: Feedback",
                    getString(R.string.message_feedback),
                    "Feedback"
                )
                dismissAllowingStateLoss()
            }.setCancelable(false)
        showAlertDialog(builder)
    }
}
