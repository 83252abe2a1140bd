/*
 * Shows a bottom sheet that lists fixed report reasons as tappable rows and hands the chosen
 * reason to a caller-supplied listener. newInstance attaches the listener, getLayoutRes supplies
 * the sheet layout, and initViews fills it with one inflated row per option. A row tap forwards
 * its option without closing the sheet; only the close button dismisses it.
 */
package com.dravemex.book2.report.picker

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.booklist.BaseBottomSheetDialog
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.repository.model.BaseOption

class ReportReasonSheet : BaseBottomSheetDialog() {

    /**
     * The list order is the on-screen row order; it is built lazily on first use in initViews.
     */
    private val options : ArrayList<BaseOption> by lazy {
        arrayListOf(
            BaseOption("Stolen", 1, -1),
            BaseOption("Spam", 2, -1),
            BaseOption("Fake", 3, -1),
            BaseOption("Unrelated Content", 4, -1),
            BaseOption("Inappropriate (Sexual Content)", 5, -1),
            BaseOption("Duplicate", 6, -1),
            BaseOption("Wrong Section", 7, -1),
            BaseOption("Illegal/Copyright", 8, -1),
            BaseOption("Other", 0, -1),
        )
    }
    override fun initViews(view: View, bundle: Bundle?) {
        (this.view?.findViewById<View>(ResourceIds.layoutOptions) as LinearLayout).removeAllViews()
        for (option in options){
            val itemLayout = layoutInflater.inflate(R.layout.view_picker_item, null)

            itemLayout.findViewById<TextView>(ResourceIds.tvLabel).text = option.label
            itemLayout.findViewById<ImageView>(ResourceIds.ivIcon).setImageResource(R.drawable.ic_alert)
            itemLayout.findViewById<ImageView>(ResourceIds.ivIcon).setColorFilter(ContextCompat.getColor(requireContext(),
                R.color.text_black_80), PorterDuff.Mode.MULTIPLY)
            (this.view?.findViewById<View>(ResourceIds.layoutOptions) as LinearLayout).addView(itemLayout)
            // The listener sits on the row's inner layoutItem, and each lambda captures its own
            // loop option.
            itemLayout.findViewById<LinearLayout>(ResourceIds.layoutItem).setOnClickListener {
                onOptionClicked(option, it)
            }
        }
        (this.view?.findViewById<View>(ResourceIds.btnClose) as ImageView).setOnClickListener(this@ReportReasonSheet::onCloseClicked)
    }

    private fun onOptionClicked(baseOption: BaseOption, view: View){
        // With no callback set, the tap does nothing and the sheet stays open.
        callbackOrNull?.onItemClick(item = baseOption)
    }

    private fun onCloseClicked(view: View){
        dismiss()
    }
    override fun getLayoutRes(): Int {
        return R.layout.bottom_sheet_report_item_picker
    }

    companion object{
        /**
         * Sets the callback on the new sheet before it is returned, so rows have a listener to
         * call.
         */
        fun newInstance(listener: ItemClickListener): ReportReasonSheet {
            return ReportReasonSheet().apply {
                setCallback(listener)
            }
        }
    }
}
