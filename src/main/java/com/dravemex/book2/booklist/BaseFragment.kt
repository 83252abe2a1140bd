/*
 * Base fragment that runs a fixed setup sequence when its view is created. It tears down the
 * alert, the job, the keyboard and any native ad when the view or fragment goes away. On each
 * resume it logs a screen view unless told not to, and it calls onLoginStateChanged when the
 * session login state has changed since last seen. isViewDestroyed reports whether the view
 * currently exists, following onViewCreated and onDestroyView. Alerts go through showAlertDialog,
 * which keeps at most one alert at a time.
 */
package com.dravemex.book2.booklist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.snackbar.Snackbar
import com.openfreebooks.audiobooks.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertBuilder
import com.dravemex.book2.ads.NativeAdManager
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.common.ext.getAdBannerSize
import com.dravemex.book2.common.ext.hideKeyboard
import com.dravemex.book2.common.ext.makeAlertDialog
import com.dravemex.book2.common.image.GlideImages
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.common.view.ads.NativeAdBinder
import com.dravemex.book2.util.Analytics
import kotlinx.coroutines.Job

abstract class BaseFragment(
    private val skipScreenLog: Boolean = false
) : Fragment() {

    private var alertDialog: AlertDialog? = null
    private var snackbar: Snackbar? = null
    private var adContainer: FrameLayout? = null
    private var adBinder: NativeAdBinder? = null
    private var job: Job? = null

    protected val imageManager: ImageRequestManager by lazy { GlideImages.with(this) }

    /**
     * Login state as last seen, first when the fragment was constructed; onResume compares the current
     * value against it and keeps the new one.
     */
    private var wasLoggedIn = SessionManager.isLoggedIn()

    /**
     * Computed on first use through requireActivity, which throws if the fragment is not attached
     * at that moment; later reads return the cached size.
     */
    private val adBannerSize by lazy { requireActivity().getAdBannerSize() }

    /**
     * Starts true so that isViewDestroyed reports no view before the first onViewCreated; it is
     * set false there and true again in onDestroyView and onDestroy.
     */
    private var viewDestroyed = true

    /**
     * Defaults to the runtime class name, so each subclass logs under its own name unless it
     * overrides this.
     */
    open val screenName: String
        get() = javaClass.simpleName

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(getLayoutRes(), container, false)
    }

    protected val isViewDestroyed: Boolean
        get() = viewDestroyed

    override fun onDestroy() {
        dismissAlertDialog()
        dismissSnackbar()
        viewDestroyed = true
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Cleanup happens before super.onDestroyView, while the ad container is still present to
        // be searched and emptied.
        job?.cancel()
        activity?.currentFocus?.let { it.hideKeyboard() }
        viewDestroyed = true
        adContainer?.findViewById<NativeAdView>(R.id.admob_native_ad_view)?.destroy()
        adContainer?.removeAllViews()
        adContainer = null
        adBinder = null
        super.onDestroyView()
    }

    protected open fun loadNativeAd(container: FrameLayout) {
        this.adContainer = container
        val ad = NativeAdManager.getInstance()?.pollNativeAd()
        // With no ad available, only the container is stored, so onDestroyView still clears it;
        // the binder is created once and reused.
        if (ad != null) {
            if (adBinder == null) adBinder = NativeAdBinder(container)
            adBinder?.bindNativeAd(ad)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // Screen views are logged only when skipScreenLog is false, the default.
        if (!skipScreenLog) {
            Analytics.logScreenView(requireActivity(), screenName)
        }

        // onLoginStateChanged runs on each resume where the login state differs from wasLoggedIn.
        if (wasLoggedIn != SessionManager.isLoggedIn()) {
            wasLoggedIn = SessionManager.isLoggedIn()
            onLoginStateChanged()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewDestroyed = false
        // The order is fixed: views are prepared, listeners are set and saved state is restored
        // before loadData runs, so loadData can rely on all three.
        prepareViews()
        onViewSetup()
        initListeners()
        initState(savedInstanceState)
        loadData()
    }

    private fun onViewSetup() {
    }

    abstract fun getLayoutRes(): Int

    open fun prepareViews() {}

    abstract fun initListeners()

    open fun initState(savedInstanceState: Bundle?) {}

    abstract fun loadData()
    open fun onLoginStateChanged() {}
    fun showAlertDialog(
        builder: AlertBuilder,
    ) {
        dismissAlertDialog()
        alertDialog = builder.show()
    }

    fun showAlert(message: String) {
        showAlertWithTitle(null, message)
    }

    fun showAlertWithTitle(title: String?, message: String) {
        // When the fragment is detached, or its activity is finishing or destroyed, the alert is
        // dropped without being shown.
        if (context != null && activity != null && !requireActivity().isFinishing() && !requireActivity().isDestroyed()) {
            val builder: AlertBuilder = requireContext().makeAlertDialog()
                .setTitle(title ?: "Alert")
                .setMessage(message)
                .setPositiveButton(
                    getString(R.string.alert_ok)
                ) { _, _ -> }
                .setCancelable(false)

            showAlertDialog(builder)
        }
    }

    fun dismissSnackbar() {
        snackbar?.dismiss()
    }

    fun dismissAlertDialog() {
        alertDialog?.dismiss()
        alertDialog = null
    }
}
