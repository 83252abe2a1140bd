package com.dravemex.book2.screen.bookDetail

import androidx.recyclerview.widget.DiffUtil
import com.dravemex.book2.repository.model.Book
import com.dravemex.book2.screen.bookDetail.holder.DetailViewType

/**
 * Old and new sides share one items list, so both sizes match and positions line up. Only the book
 * snapshots, the play state and the ebook-downloading flag differ.
 */
class DetailDiffCallback(
    private val items: List<Int>,
    private val oldBook: Book?,
    private val newBook: Book?,
    private val oldPlayState: Int? = null,
    private val newPlayState: Int? = null,
    private val oldEbookDownloading: Boolean? = null,
    private val newEbookDownloading: Boolean? = null
) : DiffUtil.Callback() {
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return items[oldItemPosition] == items[newItemPosition]
    }

    override fun getOldListSize(): Int {
        return items.size
    }

    override fun getNewListSize(): Int {
        return items.size
    }

    // Each row only compares the book fields it actually displays
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Keyed on the row's view type, and types not listed never count as changed. When both
        // books are null, every comparison is equal.
        return when (items[newItemPosition]) {
            DetailViewType.typeHeader -> {
                oldBook?.image == newBook?.image && oldBook?.title == newBook?.title &&
                        oldBook?.author == newBook?.author &&
                        oldBook?.rating?.value == newBook?.rating?.value
            }
            DetailViewType.typePlay -> {
                // Play state and ebook downloading default to null, so a caller that omits them
                // sees play-row changes only from audios or ebook.
                oldPlayState == newPlayState && oldBook?.audios == newBook?.audios &&
                        oldBook?.ebook == newBook?.ebook && oldEbookDownloading == newEbookDownloading
            }
            DetailViewType.typeBrief -> {
                oldBook?.audios == newBook?.audios && oldBook?.duration == newBook?.duration &&
                        oldBook?.genres == newBook?.genres
            }
            DetailViewType.typeIntro -> {
                oldBook?.description == newBook?.description
            }
            DetailViewType.typeRating -> {
                oldBook?.rating == newBook?.rating
            }
            else -> true
        }
    }
}
