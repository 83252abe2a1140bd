/*
 * Base activity that fixes a creation order for subclasses and owns the alerts and native ad it
 * shows. onCreate sets the layout, then calls preInit, initData and initListeners in turn;
 * subclasses supply the layout id and the abstract steps. Alerts go through showDialog, which
 * dismisses the previous alert first, so at most one is held. onDestroy dismisses dialogs, hides
 * the keyboard, cancels the job and destroys and detaches any native ad view before calling super.
 */
package com.dravemex.book2.booklist

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.snackbar.Snackbar
import com.openfreebooks.audiobooks.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertBuilder
import com.dravemex.book2.ads.NativeAdManager
import com.dravemex.book2.common.ext.hideKeyboard
import com.dravemex.book2.common.ext.makeAlertDialog
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.view.ads.NativeAdBinder
import kotlinx.coroutines.Job

abstract class BaseActivity : AppCompatActivity() {

    private var adContainer: FrameLayout? = null
    private var loadingDialog: AppCompatDialog? = null
    private var snackbar: Snackbar? = null
    private var adBinder: NativeAdBinder? = null

    private var job: Job? = null

    protected var customView: View? = null
    protected var alertDialog: AlertDialog? = null

    /**
     * Returning -1 makes onCreate skip setContentView.
     */
    protected abstract fun getLayoutId(): Int

    protected open fun preInit() {
    }

    protected abstract fun initData(savedInstanceState: Bundle?)

    protected abstract fun initListeners()

    open fun openPendingDestination() {}

    fun showAlert(
        title: String?,
        message: String,
        onPositive: ((DialogInterface, Int) -> Unit)?,
        onNegative: ((DialogInterface, Int) -> Unit)? = null
    ) {
        // Cancelable is off, and each button is added only when its callback is non-null; the
        // wrapper methods below pass an empty positive callback so an OK button appears.
        val builder = makeAlertDialog()
            .setTitle(title ?: "Alert")
            .setMessage(message)
            .setCancelable(false)

        if (onPositive != null) {
            builder.setPositiveButton(
                getString(R.string.alert_ok)
            ) { dialog, which ->
                onPositive(dialog, which)
            }
        }

        if (onNegative != null) {
            builder.setNegativeButton(getString(R.string.alert_no)) { dialog, which ->
                onNegative(dialog, which)
            }
        }
        showDialog(builder)
    }

    fun showAlertFromResource(message: Int) {
        showAlert(null, getString(message), { _, _ -> })
    }

    fun showDialog(builder: AlertBuilder) {
        // Dismissing first means a second call replaces the visible alert instead of stacking on
        // it, and alertDialog always points at the latest one.
        dismissAlertDialog()
        alertDialog = builder.show()
    }

    fun showMessageAlert(string: String) {
        showAlert(null, string, { _, _ -> })
    }

    fun dismissAlertDialog() {
        alertDialog?.dismiss()
        // customView is hidden and dropped together with the alert, so a subclass that put a view
        // into the dialog must set it again for the next one.
        customView?.makeGone()
        customView = null
        alertDialog = null
    }

    fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    fun hideKeyboard() {
        currentFocus?.let {
            it.hideKeyboard()
            it.clearFocus()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (getLayoutId() != -1) {
            setContentView(getLayoutId())
        }
        preInit()
        initData(savedInstanceState)
        onPostInit()
        initListeners()
    }

    override fun onDestroy() {
        dismissAlertDialog()
        dismissLoadingDialog()
        dismissSnackbar()
        hideKeyboard()

        job?.cancel()

        // The native ad view is destroyed before the container is emptied, because once
        // removeAllViews runs, findViewById can no longer reach it.
        adContainer?.findViewById<NativeAdView>(R.id.admob_native_ad_view)?.destroy()
        adContainer?.removeAllViews()
        adContainer = null
        adBinder = null
        super.onDestroy()
    }

    private fun onPostInit() {
    }

    protected open fun loadNativeAd(container: FrameLayout) {
        this.adContainer = container
        // With no ad available, the container is still stored for cleanup in onDestroy, but
        // nothing is bound; the binder is created on the first ad and reused for later ones.
        val ad = NativeAdManager.getInstance()?.pollNativeAd()
        if (ad != null) {
            if (adBinder == null) adBinder = NativeAdBinder(container)
            adBinder?.bindNativeAd(ad)
        }
    }

    fun dismissSnackbar() {
        snackbar?.dismiss()
    }
}
