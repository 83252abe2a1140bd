/*
 * Shows one download row with its title, name, a state label and a progress bar driven by
 * background work. When a holder is created, it observes all WorkManager work tagged "download"
 * for as long as its context lives, so that context must be a LifecycleOwner. Each update looks
 * for running work whose progress data matches the bound item's parent and sub ids. Progress stays
 * hidden until bind has set an item. Taps on the action image go to the click listener.
 */
package com.dravemex.book2.screen.downloader

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.common.constants.DownloadStatus
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.ext.makeVisible
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.repository.model.DownloadItem

class DownloadViewHolder(itemView: View, private val clickListener: ItemClickListener) :
    RecyclerView.ViewHolder(itemView) {

    /**
     * Set only by bind. It keeps the previous item, so bind can skip setting text that has not
     * changed.
     */
    var item: DownloadItem? = null
        private set

    private val observer: Observer<List<WorkInfo>> by lazy {
        Observer<List<WorkInfo>> { list ->
            updateProgress(this, itemView, list)
        }
    }

    private fun updateProgress(
        downloadViewHolder: DownloadViewHolder,
        itemView: View,
        list: List<WorkInfo>
    ) {
        // Updates that arrive before the first bind are ignored.
        if (downloadViewHolder.item == null || itemView.findViewById<ProgressBar>(ResourceIds.progress_bar) == null) {
            return
        }
        //find work with current item
        val workInfo = list.find {
            it.state == WorkInfo.State.RUNNING &&
                    it.progress.getString("download_parent_id") ==
                    downloadViewHolder.item!!.parentId &&
                    it.progress.getString("download_sub_id") ==
                    downloadViewHolder.item!!.subId
        }
        // If no running work matches, the bar is left as it was. For example, file_size 5000000
        // and file_downloaded 1250000 show a quarter-filled bar.
        workInfo?.let {
            itemView.findViewById<ProgressBar>(ResourceIds.progress_bar).max =
                workInfo.progress.getLong("file_size", 0L).toInt()
            itemView.findViewById<ProgressBar>(ResourceIds.progress_bar).progress =
                workInfo.progress.getLong("file_downloaded", 0L).toInt()
            itemView.findViewById<ProgressBar>(ResourceIds.progress_bar).makeVisible()
        }
    }

    /**
     * The observer is registered once per holder, not once per bind, so it keeps following
     * whichever item is bound now.
     */
    init {
        itemView.findViewById<ImageView>(ResourceIds.image_action)
            .setOnClickListener { v: View -> handleClick(this@DownloadViewHolder, v) }
        // the download worker's progress, for as long as the screen (the row's context) lives
        WorkManager.getInstance(itemView.context).getWorkInfosByTagLiveData("download")
            .observe(itemView.context as LifecycleOwner, observer)
    }

    private fun handleClick(downloadViewHolder: DownloadViewHolder, view: View?) {
        // The tapped view's id is passed in the position argument.
        clickListener.onItemClick(position = view!!.id, item = downloadViewHolder.item)
    }

    fun bind(newItem: DownloadItem?) {
        // A null item leaves the row as it was.
        if (newItem == null) return
        if (item?.title != newItem.title) {
            itemView.findViewById<TextView>(ResourceIds.text_title).text = newItem.title
        }
        if (item?.name != newItem.name) {
            itemView.findViewById<TextView>(ResourceIds.text_name).text = newItem.name
        }
        // The bar is hidden on every bind and only comes back when the next matching progress
        // update arrives.
        itemView.findViewById<ProgressBar>(ResourceIds.progress_bar).makeGone()

        //state
        if (item?.state != newItem.state) {
            // Any state other than downloading or done shows the waiting label.
            when {
                newItem.state == DownloadStatus.downloading ->
                    itemView.findViewById<TextView>(ResourceIds.text_state).text = itemView.context
                        .getString(R.string.state_download_downloading)
                newItem.state == DownloadStatus.done ->
                    itemView.findViewById<TextView>(ResourceIds.text_state).text = itemView.context
                        .getString(R.string.state_download_done)
                else ->
                    itemView.findViewById<TextView>(ResourceIds.text_state).text = itemView.context
                        .getString(R.string.state_download_waiting)

            }
        }

        // Stored last, so the checks above compare against the item bound before this one.
        item = newItem
    }

    companion object {
        fun createViewHolder(
            parent: ViewGroup,
            onItemClickListener: ItemClickListener
        ): DownloadViewHolder {
            // attachToRoot is false because RecyclerView attaches the row itself.
            val itemView: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_holder_download_item, parent, false)
            return DownloadViewHolder(itemView, onItemClickListener)
        }
    }
}
