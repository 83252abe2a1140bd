/*
 * Binds the play and read buttons of a book detail row and keeps a download-progress label in step
 * with background work. bindPlayState picks the play button's label and icon from a playback state
 * and an audio count. bindBook shows either a read button or a downloading label, depending on the
 * download URL and flag. When a book id is given, bindBook derives a work tag and, through
 * restartWorkObserver, attaches one shared observer to WorkManager's unique-work LiveData for that
 * tag, and that observer feeds progress data into updateDownloadProgress. unbind removes that
 * observation, and both button taps go to the same click listener.
 */
package com.dravemex.book2.screen.bookDetail.holder

import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.SApplication
import com.dravemex.book2.common.ext.isVisible
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.ext.makeInvisible
import com.dravemex.book2.common.ext.makeVisible
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.worker.BookWorkScheduler
import java.util.Locale

class BookPlayViewHolder(
    parent: View,
    private val onItemClickListener: ItemClickListener,
    private val viewLifecycleOwner: LifecycleOwner
) : RecyclerView.ViewHolder(parent), View.OnClickListener {
    companion object factory {
        /**
         * Inflates the play-row layout without attaching it, since RecyclerView attaches holder
         * views itself.
         */
        fun create(
            parent: ViewGroup,
            onItemClickListener: ItemClickListener,
            viewLifecycleOwner: LifecycleOwner
        ): BookPlayViewHolder {
            return BookPlayViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.view_holder_book_detail_play, parent, false),
                onItemClickListener,
                viewLifecycleOwner
            )
        }
    }

    /**
     * Together with downloading, holds the last values given to bindBook; a call matching both
     * skips all view work.
     */
    private var downloadUrl: String? = null
    private var downloading: Boolean = false
    /**
     * Unique-work name used for WorkManager lookups; it stays empty until bindBook gets a
     * non-blank book id, and the observe and restart paths do nothing while it is blank.
     */
    private var workTag: String = ""
    private val playLabel = itemView.findViewById<TextView>(ResourceIds.text_view_play)
    private val playIcon = itemView.findViewById<ImageView>(ResourceIds.image_view_play)
    private val playButton = itemView.findViewById<RelativeLayout>(ResourceIds.view_play_button)
    /**
     * Both start at -1, so the first bindPlayState call, even with null values, differs from them
     * and updates the views.
     */
    private var playState: Int? = -1
    private var audioCount: Int? = -1
    /**
     * Built once per holder, so the same observer instance is added and removed each time the tag
     * changes.
     */
    private val workInfoObserver by lazy {
        Observer<List<WorkInfo>> { value ->
            if (value.size < 1) {
                return@Observer
            }
            val workInfoList: MutableList<WorkInfo> = mutableListOf<WorkInfo>()
            for (workInfo: WorkInfo in value) {
                // Only running or enqueued work carries live progress; finished, failed or
                // cancelled entries are dropped.
                if (workInfo.state == WorkInfo.State.RUNNING || workInfo.state == WorkInfo.State.ENQUEUED) {
                    workInfoList.add(workInfo)
                }
            }
            // A detached row or a list with no active work leaves the label as it is; otherwise
            // the first active entry's progress is used.
            if (!itemView.isAttachedToWindow || workInfoList.isEmpty()) {
                return@Observer
            }
            updateDownloadProgress(workInfoList[0].progress)
        }
    }

    init {
        itemView.findViewById<RelativeLayout>(ResourceIds.view_play_button).setOnClickListener(this)
        itemView.findViewById<RelativeLayout>(ResourceIds.view_read_button).setOnClickListener(this)
    }

    private fun updateDownloadProgress(workData: Data?) {
        if (itemView.findViewById<TextView>(ResourceIds.text_view_ebook_progress) == null || workData == null) {
            return
        }
        // Keys read from the work's progress data; -1 marks a missing value.
        val progressSize = workData.getInt("file_size", -1)
        val currentProgress = workData.getInt("progress", -1)

        // Skips when the size is unknown or zero, when progress is missing, or when the label is
        // hidden (as it is outside the downloading state), so progress never overwrites the read
        // state.
        if (progressSize < 1 || currentProgress < 0
            || !itemView.findViewById<TextView>(ResourceIds.text_view_ebook_progress).isVisible
        ) {
            return
        }
        // Whole-number percent, truncated: 250 of 1000 gives 25; the percent sign goes in as a
        // separate format argument.
        itemView.findViewById<TextView>(ResourceIds.text_view_ebook_progress).text =
            String.format(
                Locale.getDefault(), itemView.context.getString(R.string.ms_ebook_downloading),
                ((currentProgress * 100f) / progressSize).toInt(),
                "%"
            )
    }

    /**
     * Read state: the read icon and label are shown and the progress label is removed from the
     * layout.
     */
    private fun showReadState() {
        itemView.findViewById<ImageView>(ResourceIds.image_view_read).makeVisible()
        itemView.findViewById<TextView>(ResourceIds.text_view_label_reader).makeVisible()
        itemView.findViewById<TextView>(ResourceIds.text_view_ebook_progress).makeGone()
        itemView.findViewById<TextView>(ResourceIds.text_view_ebook_progress).makeGone()
    }

    /**
     * Downloading state: the icon is removed, the reader label turns invisible but keeps its
     * space, and the progress label gets text without a percentage until work progress arrives.
     */
    private fun showDownloadingState() {
        itemView.findViewById<ImageView>(ResourceIds.image_view_read).makeGone()
        itemView.findViewById<TextView>(ResourceIds.text_view_label_reader).makeInvisible()
        itemView.findViewById<TextView>(ResourceIds.text_view_ebook_progress).makeVisible()
        itemView.findViewById<TextView>(ResourceIds.text_view_ebook_progress).makeVisible()
        itemView.findViewById<TextView>(ResourceIds.text_view_ebook_progress).text =
            itemView.context.getString(R.string.ms_ebook_downloading_without_percentage)
    }

    private fun observeWork() {
        // Without an application instance there is no context for WorkManager, so nothing is
        // observed.
        val app = SApplication.instanceSafe ?: return
        if (workTag.isBlank()) {
            return
        }
        // Observation is tied to viewLifecycleOwner, so LiveData stops delivering once that owner
        // is destroyed, even without unbind.
        WorkManager.getInstance(app)
            .getWorkInfosForUniqueWorkLiveData(workTag)
            .observe(viewLifecycleOwner, workInfoObserver)
    }

    private fun stopObservingWork() {
        val app = SApplication.instanceSafe ?: return
        // Removes every observer that viewLifecycleOwner holds on the LiveData for the current
        // tag.
        WorkManager.getInstance(app)
            .getWorkInfosForUniqueWorkLiveData(workTag)
            .removeObservers(viewLifecycleOwner)
    }

    private fun restartWorkObserver() {
        SApplication.instanceSafe ?: return
        if (workTag.isBlank()) {
            return
        }
        // Removing before adding keeps repeated binds from stacking observers on the same
        // LiveData.
        stopObservingWork()
        observeWork()
    }

    /**
     * Rebinding identical values does nothing. The button is hidden unless audioCount is above 0.
     * State 3 shows the playing label with the pause icon, state 6 the resume label, and any other
     * state the play label.
     */
    fun bindPlayState(playState: Int?, audioCount: Int?) {
        if ((this.playState != playState) || (this.audioCount != audioCount)) {
            this.playState = playState
            this.audioCount = audioCount
            when {
                (audioCount != null && audioCount > 0) -> {
                    when (playState) {
                        PlaybackStateCompat.STATE_PLAYING -> {
                            // playing
                            playLabel.text = itemView.context.getString(R.string.label_playing)
                            playIcon.setImageResource(R.drawable.ic_pause)
                        }
                        else -> {
                            if (playState == 6) {
                                playLabel.text = itemView.context.getString(R.string.label_resume)
                                playIcon.setImageResource(R.drawable.ic_play)
                            } else {
                                playLabel.text = itemView.context.getString(R.string.label_play)
                                playIcon.setImageResource(R.drawable.ic_play)
                            }
                        }
                    }
                    playButton.makeVisible()
                }
                else -> {
                    playButton.makeGone()
                }
            }
        }
    }

    fun bindBook(bookId: String?, downloadUrl: String?, downloading: Boolean) {
        if (this.downloadUrl != downloadUrl || downloading != this.downloading) {
            this.downloadUrl = downloadUrl
            this.downloading = downloading
            // A null or blank URL hides the read button and progress label and returns before any
            // tag work; a non-blank URL with downloading true shows the downloading state instead
            // of the read state.
            if (downloadUrl == null || downloadUrl.isBlank()) {
                itemView.findViewById<RelativeLayout>(ResourceIds.view_read_button).makeGone()
                itemView.findViewById<TextView>(ResourceIds.text_view_ebook_progress).makeGone()
                itemView.findViewById<TextView>(ResourceIds.text_view_ebook_progress).makeGone()
                return
            } else {
                itemView.findViewById<RelativeLayout>(ResourceIds.view_read_button).makeVisible()
                if (downloading) {
                    showDownloadingState()
                } else {
                    showReadState()
                }
            }

            // Without a usable book id the views are still set, but no work is observed.
            if (bookId == null || bookId.isBlank()) {
                return
            }
            // The tag is the scheduler tag built from the id, not the raw id, and observation
            // keys on that tag.
            this.workTag = BookWorkScheduler.buildTag(bookId)
            // workTag must be set first, since stop and observe both look up the LiveData by that
            // field.
            restartWorkObserver()
        }
    }

    /**
     * Drops the observation for the current tag; bindBook adds it again only when its URL or
     * downloading value changes.
     */
    fun unbind() {
        stopObservingWork()
    }

    /**
     * The play and read buttons both report typePlay, and the view id tells them apart; a null
     * view gives a null id.
     */
    override fun onClick(v: View?) {
        onItemClickListener.onItemClick(DetailViewType.typePlay, v?.id)
    }
}
