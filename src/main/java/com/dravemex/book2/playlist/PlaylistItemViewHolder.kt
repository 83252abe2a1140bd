/*
 * Binds one playlist row: the audio's name and reader, a highlight for the playing track, and a
 * download icon and label for its download state. Clicks on the row and on the download icon both
 * go to the shared ItemClickListener, tagged "item" or "download", with the row's layout position
 * and the last bound audio. Each bind compares against what the row last showed, so a reused
 * holder only touches the views whose content changes.
 */
package com.dravemex.book2.playlist

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.common.constants.DownloadStatus
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.ext.makeVisible
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.repository.model.Audio

class PlaylistItemViewHolder(itemView: View, private val clickListener: ItemClickListener) : RecyclerView.ViewHolder(itemView) {
    private val titleView: TextView = itemView.findViewById(ResourceIds.text_view_audio_name)

    private val iconView: ImageView = itemView.findViewById(ResourceIds.image_view_audio_icon)

    private val downloadIconView: ImageView = itemView.findViewById(ResourceIds.image_view_download)
    private val downloadStateView: TextView = itemView.findViewById(ResourceIds.text_view_download_state)

    /**
     * Null until the first bind, so the first setSelectedState call always paints the row, whether
     * it is selected or not.
     */
    private var selectedState: Boolean? = null
    /**
     * The last bound audio. It is null before the first bind, and clicks in that case pass a null
     * item.
     */
    private var audio: Audio? = null

    init {
        itemView.setOnClickListener { onItemClick() }
        downloadIconView.setOnClickListener { onDownloadClick() }
    }

    private fun onItemClick() {
        clickListener.onItemClick("item", layoutPosition, audio)
    }

    private fun onDownloadClick() {
        clickListener.onItemClick("download", layoutPosition, audio)
    }

    /**
     * The early return compares against the previously bound audio, which bind replaces only after
     * this call, so an unchanged state leaves the views alone. Waiting and downloading share the
     * waiting colour and differ only in label text. Done hides the label and tints the icon with
     * the success colour. Any other value, including null, hides the label and resets the icon
     * tint.
     */
    private fun updateDownloadState(state: String?) {
        if (audio?.downloadState == state) return
        when (state) {
            DownloadStatus.waiting, DownloadStatus.downloading -> {
                downloadStateView.makeVisible()
                downloadStateView.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorWaiting))
                downloadStateView.text = itemView.context.getString(if (state == DownloadStatus.waiting) R.string.state_download_waiting_2 else R.string.state_download_downloading)
                downloadIconView.setColorFilter(ContextCompat.getColor(itemView.context, R.color.colorWaiting), PorterDuff.Mode.MULTIPLY)

            }
            DownloadStatus.done -> {
                downloadStateView.makeGone()
                downloadIconView.setColorFilter(ContextCompat.getColor(itemView.context, R.color.colorSuccess), PorterDuff.Mode.MULTIPLY)
                downloadStateView.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorSuccess))
                downloadStateView.text = itemView.context.getString(R.string.state_download_done)
            }
            else -> {
                downloadStateView.makeGone()
                downloadIconView.setColorFilter(ContextCompat.getColor(itemView.context, R.color.text_black_80), PorterDuff.Mode.MULTIPLY)
            }
        }
    }

    /**
     * The playing row gets the accent tint and other rows get the dark text colours. Comparing
     * with selectedState skips the repaint when nothing changed.
     */
    private fun setSelectedState(newState: Boolean) {
        if (selectedState != newState) {
            if (newState) {
                iconView.setColorFilter(ContextCompat.getColor(itemView.context, org.fbreader.common.R.color.colorAccent), PorterDuff.Mode.SRC_IN)
                titleView.setTextColor(ContextCompat.getColor(itemView.context, org.fbreader.common.R.color.colorAccent))
            } else {
                iconView.setColorFilter(ContextCompat.getColor(itemView.context, R.color.text_dark_5),
                        PorterDuff.Mode.SRC_IN)
                titleView.setTextColor(ContextCompat.getColor(itemView.context, R.color.text_dark_3))
            }
            selectedState = newState
        }
    }

    fun bind(title: String?, audio: Audio?, isSelected: Boolean) {
        // A null audio leaves the row showing whatever it last displayed.
        if (audio == null) return
        if (this.audio?.name != audio.name) {
            titleView.text = audio.name
        }
        // The reader view isn't cached in a field, so it is looked up on every bind.
        val readerView = itemView.findViewById<TextView>(ResourceIds.text_view_reader)
        if (readerView.text != audio.reader) readerView.text = audio.reader

        setSelectedState(isSelected)
        updateDownloadState(audio.downloadState)

        // Stored last so that updateDownloadState above can still compare against the previous
        // audio.
        this.audio = audio
    }

    companion object {
        fun create(parent: ViewGroup, onItemClickListener: ItemClickListener): PlaylistItemViewHolder {
            // Inflated with attachToRoot set to false because RecyclerView attaches the row
            // itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_holder_playlist_item, parent, false)
            return PlaylistItemViewHolder(view, onItemClickListener)
        }
    }
}
