/*
 * Base bottom sheet fragment that applies a fixed theme, inflates the subclass layout and opens
 * the sheet fully expanded. The lifecycle overrides are final, so subclasses provide only
 * getLayoutRes and initViews; initViews runs from onViewCreated. The sheet can hold one item click
 * callback and one alert dialog, and both are released in dismiss and onDestroy.
 */
package com.dravemex.book2.booklist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertBuilder
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.listener.ItemClickListener

abstract class BaseBottomSheetDialog : BottomSheetDialogFragment() {
    private var callback: ItemClickListener? = null
    private var dialog: AlertDialog? = null

    abstract fun getLayoutRes(): Int

    fun dismissDialog() {
        dialog?.setOnShowListener(null)
        dialog?.dismiss()
        dialog = null
    }

    protected val callbackOrNull: ItemClickListener?
        get() = callback

    fun setCallback(callback: ItemClickListener?) {
        this.callback = callback
    }

    fun showAlertDialog(builder: AlertBuilder) {
        dismissDialog()
        dialog = builder.show()
    }

    override fun dismiss() {
        // The callback is cleared before super.dismiss, so no item click reaches the listener once
        // the sheet starts closing.
        callback = null
        dialog?.setOnShowListener(null)
        dialog?.dismiss()
        dialog = null
        super.dismiss()
    }

    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle runs in onCreate, before the dialog is built, so the theme applies to that
        // dialog.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    final override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(getLayoutRes(), container, false)

    override fun onDestroy() {
        callback = null
        dismissDialog()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    final override fun onStart() {
        super.onStart()
        // The inflated view's parent is the sheet container that the behavior is attached to.
        // Setting STATE_EXPANDED with skipCollapsed opens the sheet at full content height and
        // lets it close without stopping at a peek height.
        val layoutView = view?.parent as View
        val bottomSheetBehavior = BottomSheetBehavior.from(layoutView)
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        bottomSheetBehavior.setSkipCollapsed(true)
        bottomSheetBehavior.setFitToContents(true)
    }

    abstract fun initViews(view: View, savedInstanceState: Bundle?)

    final override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view, savedInstanceState)
    }
}
