/*
 * A detail row that shows a book's chapter count, total duration and genre chips. bind() passes
 * each value to its own setter. Each setter caches the last value, returns early when it is
 * unchanged, and hides its section when the value is missing or not positive. Taps on the duration
 * or chapter containers report their view id. Taps on a chip report the chip's text. Both kinds of
 * tap are tagged with typeBrief.
 */
package com.dravemex.book2.screen.bookDetail.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.common.ext.formatDuration
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.ext.makeVisible
import com.dravemex.book2.listener.ItemClickListener
import java.util.Locale

class BriefViewHolder(
    parent: View,
    private val onItemClickListener: ItemClickListener
) : RecyclerView.ViewHolder(parent), View.OnClickListener {

    companion object factory {
        fun create(parent: ViewGroup, onItemClickListener: ItemClickListener): BriefViewHolder {
            return BriefViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_holder_book_detail_brief, parent, false),
                onItemClickListener
            )
        }
    }

    /**
     * Caches of the last bound values; they start as null, so binding null first returns early and
     * leaves each section as the layout inflated it.
     */
    private var vDuration: Long? = null
    private var vChapterCount: Int? = null
    private var vGenres: List<String>? = null

    init {
        itemView.findViewById<RelativeLayout>(ResourceIds.rlDuration).setOnClickListener(this)
        itemView.findViewById<RelativeLayout>(ResourceIds.rlNumChapter).setOnClickListener(this)
    }

    private fun setChapterCount(newChapterCount: Int?) {
        if (vChapterCount == newChapterCount) return
        vChapterCount = newChapterCount
        // Zero or negative counts are hidden the same as null, e.g. 0 makes the container gone.
        if (newChapterCount == null || newChapterCount <= 0) {
            itemView.findViewById<RelativeLayout>(ResourceIds.rlNumChapter).makeGone()
        } else {
            // A count of 1 picks the singular string and 2 or more the plural; the number is
            // formatted with the device's default locale.
            itemView.findViewById<TextView>(ResourceIds.tvNumChaps).text = String.format(
                Locale.getDefault(),
                itemView.context.getString(if (newChapterCount > 1) R.string.text_chaps_count else R.string.text_chap_count),
                newChapterCount
            )
            itemView.findViewById<RelativeLayout>(ResourceIds.rlNumChapter).makeVisible()
        }
    }

    private fun setDuration(newDuration: Long?) {
        if (vDuration == newDuration) return
        vDuration = newDuration
        // A duration of 0 or below hides the container; only positive values are formatted and
        // shown.
        if (newDuration == null || newDuration <= 0) {
            itemView.findViewById<RelativeLayout>(ResourceIds.rlDuration).makeGone()
        } else {
            itemView.findViewById<TextView>(ResourceIds.tvTime).text = newDuration.formatDuration()
            itemView.findViewById<RelativeLayout>(ResourceIds.rlDuration).makeVisible()
        }
    }

    private fun setGenres(genres: List<String>?) {
        // Null and empty lists are treated alike; existing chips are cleared only when some were
        // shown, and the cache still takes the new null or empty value.
        if (genres.isNullOrEmpty()) {
            if (!vGenres.isNullOrEmpty()) {
                itemView.findViewById<ChipGroup>(ResourceIds.cgGenres).removeAllViews()
                itemView.findViewById<ChipGroup>(ResourceIds.cgGenres).makeGone()
            }
            vGenres = genres
            return
        }
        // Skip rebuilding the chips when the same genres are already shown
        if (vGenres == genres) return
        vGenres = genres
        // Old chips are removed before new ones are added, so a rebind with different genres does
        // not stack duplicates.
        itemView.findViewById<ChipGroup>(ResourceIds.cgGenres).removeAllViews()
        itemView.findViewById<ChipGroup>(ResourceIds.cgGenres).makeVisible()
        genres.forEach {
            // Blank entries are skipped, e.g. ["Drama", " "] yields one chip; the group is still
            // made visible even if every entry is blank.
            if (it.isBlank()) return@forEach
            val chip = Chip(itemView.findViewById<ChipGroup>(ResourceIds.cgGenres).context)
            chip.setPadding(0, 0, 0, 0)
            chip.text = it
            chip.setChipBackgroundColorResource(R.color.background_grey_1)
            chip.setTextAppearanceResource(R.style.chipTextAppearance)
            chip.isClickable = true
            // Chips share this holder's onClick, which recognises them by type and reports their
            // text.
            chip.setOnClickListener(this)
            itemView.findViewById<ChipGroup>(ResourceIds.cgGenres).addView(chip)
        }
    }

    /**
     * The three setters are independent, each checking only its own cache, so their order here
     * does not change the result.
     */
    fun bind(chapterCount: Int?, duration: Long?, genres: List<String>?) {
        setDuration(duration)
        setChapterCount(chapterCount)
        setGenres(genres)
    }

    /**
     * Chips report their label as item; the two containers report their view id, so the listener
     * tells duration and chapter taps apart by id.
     */
    override fun onClick(view: View?) {
        if (view is Chip) onItemClickListener.onItemClick(
            DetailViewType.typeBrief,
            item = view.text.toString()
        )
        else onItemClickListener.onItemClick(DetailViewType.typeBrief, view?.id)
    }
}
