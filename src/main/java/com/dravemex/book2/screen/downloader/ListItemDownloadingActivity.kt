/*
 * Lists download items from ListDownloadViewModel and lets the user start or stop the background
 * download worker. The view model's downloadItems LiveData drives the adapter, the download
 * button's visibility, the empty placeholder, a native ad slot, and the end of the swipe-refresh
 * spinner that initData turns on. The isDownloading LiveData tints the download button and decides
 * whether a tap starts the worker or asks to stop all downloads. Tapping a list item removes that
 * item through the view model, and pulling to refresh asks the view model to reload.
 */
package com.dravemex.book2.screen.downloader

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.booklist.BaseActivity
import com.dravemex.book2.common.ext.makeAlertDialog
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.ext.makeVisible
import com.dravemex.book2.common.image.GlideImages
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.repository.model.DownloadItem
import com.dravemex.book2.util.Analytics as AnalyticsHelper
import com.dravemex.book2.util.AppLogger
import com.dravemex.book2.worker.BookWorkScheduler as WorkerHelper

class ListItemDownloadingActivity : BaseActivity(), View.OnClickListener, ItemClickListener {

    private val viewModel: ListDownloadViewModel by viewModels()
    /**
     * The adapter is created on first use with this activity as its item click listener, which
     * routes item taps to onItemClick.
     */
    private val downloadAdapter by lazy {
        DownloadAdapter(GlideImages.with(this), this)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_list_item_downloading
    }

    override fun initListeners() {
        // Both observers are bound to this activity's lifecycle before subscribeDownloadSubject is
        // called on the view model.
        viewModel.downloadItems.observe(this, Observer { data -> updateList(data) })
        viewModel.isDownloading.observe(this, Observer { isDownloading -> updateStatusColor(isDownloading) })
        viewModel.subscribeDownloadSubject()
    }

    override fun initData(savedInstanceState: Bundle?) {
        findViewById<ImageView>(ResourceIds.backButton).setOnClickListener(this)
        findViewById<ImageView>(ResourceIds.downloadButton).setOnClickListener(this)
        // The spinner stays on until the first list update arrives, and updateList turns it off.
        findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefreshLayout).setRefreshing(true)
        findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefreshLayout).setOnRefreshListener { refreshList() }
        findViewById<RecyclerView>(ResourceIds.downloadList).setAdapter(downloadAdapter)
    }

    private fun updateList(items: List<DownloadItem>?) {
        // A null list and an empty list both hide the download button.
        if (items == null || items.isEmpty()) {
            findViewById<ImageView>(ResourceIds.downloadButton).makeGone()
        } else {
            findViewById<ImageView>(ResourceIds.downloadButton).makeVisible()
        }
        downloadAdapter.submitItems(items)
        if (items == null || items.isEmpty()) {
            // The empty placeholder is shown only for a non-null empty list. A null list only
            // loads the ad.
            items?.let {
                findViewById<LinearLayout>(ResourceIds.emptyLayout).makeVisible()
            }
            loadNativeAd(findViewById<FrameLayout>(ResourceIds.adViewContainer))
        } else {
            findViewById<LinearLayout>(ResourceIds.emptyLayout).makeGone()
            // When items exist, the ad container is emptied so the ad does not stay under the
            // list.
            findViewById<FrameLayout>(ResourceIds.adViewContainer)?.removeAllViews()
        }
        findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefreshLayout).setRefreshing(false)
    }

    private fun updateStatusColor(downloading: Boolean) {
        // The button is tinted with colorSuccess while downloading and with colorError otherwise.
        findViewById<ImageView>(ResourceIds.downloadButton).setColorFilter(ContextCompat.getColor(this, if (downloading) R.color.colorSuccess else R.color.colorError))
    }

    private fun refreshList() {
        viewModel.loadDownloads()
    }

    override fun onClick(v: View?) {
        AppLogger.log("onClick")
        when (v?.id) {
            R.id.image_view_back -> {
                onBackPressed()
            }
            R.id.image_view_download -> onDownloadClicked()
        }
    }

    private fun onDownloadClicked() {
        // A true value asks for confirmation to stop all downloads. A false or not-yet-set value
        // starts the download worker.
        if (viewModel.isDownloading.value == true) {
            confirmStopAll()
            return
        }
        AnalyticsHelper.log("start_download_pr")
        WorkerHelper.startDownloadWorker()
    }

    private fun confirmStopAll() {
        AnalyticsHelper.log("stop_all_download_pr")
        // The negative button only dismisses the dialog. Only the positive button stops all
        // downloads.
        makeAlertDialog()
            .setTitle(getTitle())
            .setMessage(getString(R.string.alert_message_stop_download))
            .setNegativeButton(getString(R.string.alert_no), null)
            .setPositiveButton(getString(R.string.alert_yes)) { _, _ ->
                run {
                    onStopAllConfirmed()
                }
            }
            .setCancelable(true)
            .show()
    }

    private fun onStopAllConfirmed() {
        AnalyticsHelper.log("stop_all_download_ok_pr")
        WorkerHelper.stopAllDownloads()
    }


    override fun onItemClick(view: Any?, position: Int?, item: Any?, type: String?) {
        // Items that are null or are not a DownloadItem are ignored, so other click sources cannot
        // trigger a removal.
        if (item != null && item is DownloadItem) {
            val subId = item.subId
            val name = item.name
            AnalyticsHelper.log("remove_download_item_pr", item = subId, subItem = name)
            viewModel.removeDownloadItem(item)
        }
    }

    override fun onDestroy() {
        // The refresh listener and the adapter are detached before destruction so these views stop
        // holding this activity's lambda and adapter.
        findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefreshLayout)?.setOnRefreshListener(null)
        findViewById<RecyclerView>(ResourceIds.downloadList)?.setAdapter(null)
        super.onDestroy()
    }
}
