/*
 * Drives a book detail screen as a sequence of rows, one per entry in viewTypes, where each entry
 * is both the row's view type and its identity. Screen state lives in separate fields, and each
 * setter skips unchanged values, then refreshes only the row showing that field, found by its
 * position in viewTypes. setBook instead diffs the stored book against the new one and forwards
 * the result through updateCallback. onCreateViewHolder picks a holder by type, and
 * onBindViewHolder dispatches on the holder class to a bind helper that reads the current fields.
 */
package com.dravemex.book2.screen.bookDetail

import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ads.NativeAdManager
import com.dravemex.book2.common.image.ImageRequestManager
import com.dravemex.book2.common.view.LoadMoreViewHolder
import com.dravemex.book2.common.view.ads.AdmobNativeAdViewHolder
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.repository.model.Book
import com.dravemex.book2.repository.model.Review
import com.dravemex.book2.screen.bookDetail.holder.BookDetailTopViewHolder
import com.dravemex.book2.screen.bookDetail.holder.BookPlayViewHolder
import com.dravemex.book2.screen.bookDetail.holder.BriefViewHolder
import com.dravemex.book2.screen.bookDetail.holder.DetailViewType
import com.dravemex.book2.screen.bookDetail.holder.FooterViewHolder
import com.dravemex.book2.screen.bookDetail.holder.IntroViewHolder
import com.dravemex.book2.screen.bookDetail.holder.MoreBookViewHolder
import com.dravemex.book2.screen.bookDetail.holder.RatingReviewViewHolder
import com.dravemex.book2.screen.bookDetail.holder.ReviewViewHolder
import com.dravemex.book2.screen.bookDetail.holder.TopReviewViewHolder
import com.dravemex.book2.util.AppLogger

class DetailAdapter(
    private val glide: ImageRequestManager,
    private val onItemClickListener: ItemClickListener,
    var viewLifecycleOwner: LifecycleOwner
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Stored as a copy and read by every bind helper; it is the old side of the next diff and
     * stays null until the first setBook.
     */
    private var book: Book? = null
    /**
     * Null until setAuthorBooks gets a non-empty list; a later null or empty list never clears it.
     */
    private var authorBooks: List<Book>? = null
    private var similarBooks: List<Book>? = null
    /**
     * Same rule as the book lists; the first non-empty list also adds the typeTopReviews row to
     * viewTypes.
     */
    private var reviews: List<Review>? = null
    /**
     * Unlike the lists, setReview stores null too, so the typeMeReview row can be cleared.
     */
    private var review: Review? = null
    private var downloadState: String? = null
    /**
     * Null until setPlayState first runs; bindAudio passes it to the play row with the audio
     * count.
     */
    private var playState: Int? = null
    private var bookmarked: Int? = null
    private var ebookDownloading = false

    /**
     * List order is the on-screen order. Entries are never removed and only typeTopReviews is
     * inserted later, so indexOf in the setters always finds its row. typeFirstAd and typeSecondAd
     * both become ad rows.
     */
    private val viewTypes: MutableList<Int> = mutableListOf(
        DetailViewType.typeHeader,
        DetailViewType.typePlay,
        DetailViewType.typeFirstAd,
        DetailViewType.typeBrief,
        DetailViewType.typeIntro,
        DetailViewType.typeMeReview,
        DetailViewType.typeRating,
        DetailViewType.typeSecondAd,
        DetailViewType.typeAuthorBooks,
        DetailViewType.typeSimilar,
        DetailViewType.typeFooter
    )

    /**
     * Handed to the factories of the top reviews row and both more-books rows, so those holders
     * share one pool; created on first use.
     */
    private val recycledViewPool: RecyclerView.RecycledViewPool by lazy {
        RecyclerView.RecycledViewPool()
    }

    /**
     * Turns DiffUtil results into adapter notifications, using the range call when count is above
     * 1, and logs each one. The payload is dropped, so a changed row is rebound in full. Since
     * setBook diffs one list against itself, only onChanged is reached from there.
     */
    protected val updateCallback: ListUpdateCallback by lazy {
        object : ListUpdateCallback {
            override fun onRemoved(position: Int, count: Int) {
                AppLogger.d("--> onRemoved: $position | $count")
                if (count > 1) {
                    notifyItemRangeRemoved(position, count)
                } else {
                    notifyItemRemoved(position)
                }
            }

            override fun onMoved(fromPosition: Int, toPosition: Int) {
                AppLogger.d("--> onMoved: $fromPosition | $toPosition")
                notifyItemMoved(fromPosition, toPosition)
            }

            override fun onChanged(position: Int, count: Int, payload: Any?) {
                AppLogger.d("--> onChanged: $position | $count")
                if (count > 1) {
                    notifyItemRangeChanged(position, count)
                } else {
                    notifyItemChanged(position)
                }
            }

            override fun onInserted(position: Int, count: Int) {
                AppLogger.d("--> onInserted: $position | $count")
                if (count > 1) {
                    notifyItemRangeInserted(position, count)
                } else {
                    notifyItemInserted(position)
                }
            }
        }
    }

    /**
     * Polls an ad on every bind instead of keeping one per row; both ad rows come here, and if
     * getInstance returns null the holder gets null.
     */
    private fun bindAd(holder: AdmobNativeAdViewHolder, position: Int) {
        val ad = NativeAdManager.getInstance()?.pollNativeAd()
        holder.bind(ad)
    }

    /**
     * The audio count is 0 when the book or its audios are null.
     */
    private fun bindAudioInfo(holder: BriefViewHolder, position: Int) {
        val audioSize = book?.audios?.size ?: 0
        holder.bind(audioSize, book?.duration, book?.genres)
    }

    private fun bindDescription(holder: IntroViewHolder, position: Int) {
        holder.setDescription(book?.description)
    }

    private fun bindReview(holder: ReviewViewHolder, position: Int) {
        holder.bind(review)
    }

    private fun bindAudio(holder: BookPlayViewHolder, position: Int) {
        val audioSize = book?.audios?.size ?: 0
        holder.bindPlayState(playState, audioSize)
        holder.bindBook(book?.id, book?.ebook, ebookDownloading)
    }

    private fun bindRating(holder: RatingReviewViewHolder, position: Int) {
        holder.bindRating(book?.rating)
    }

    private fun bindReviewList(holder: TopReviewViewHolder, position: Int) {
        holder.bindReviews(reviews)
    }

    /**
     * Passes only the rating's value, null when the book or its rating is missing.
     */
    private fun bindHeader(holder: BookDetailTopViewHolder, position: Int) {
        val ratingValue = book?.rating?.value
        holder.bind(book?.image, book?.title, book?.author, ratingValue)
    }

    private fun bindBookList(holder: MoreBookViewHolder, position: Int) {
        // One holder class serves two rows. typeAuthorBooks shows authorBooks with the author, and the
        // other row shows similarBooks with no author passed.
        if (holder.itemViewType == DetailViewType.typeAuthorBooks) {
            holder.bind(book?.author, authorBooks)
        } else {
            holder.bind(null, similarBooks)
        }
    }

    /**
     * Before the first setBook the old side is null, so each content check compares against nulls
     * and any row whose fields are now non-null is reported changed.
     */
    private fun buildDiffCallback(book: Book): DetailDiffCallback {
        return DetailDiffCallback(viewTypes, this.book, book)
    }

    /**
     * 11 rows at first, 12 once setReviews inserts the top reviews row.
     */
    override fun getItemCount(): Int = viewTypes.size

    override fun getItemViewType(position: Int): Int {
        return viewTypes[position]
    }

    /**
     * The diff runs before this.book is replaced because buildDiffCallback reads the old value,
     * and updates go out afterwards so rebinding reads the new one. Example: if only the
     * description differs, only typeIntro fails its content check, so only that row is rebound.
     */
    fun setBook(book: Book?) {
        book ?: return
        val diffResult = DiffUtil.calculateDiff(buildDiffCallback(book))
        this.book = book.copy()
        diffResult.dispatchUpdatesTo(updateCallback)
    }

    /**
     * Null or empty input is ignored and the row keeps its last list; an equal list also skips the
     * rebind.
     */
    fun setAuthorBooks(books: List<Book>?) {
        if (books.isNullOrEmpty()) return
        if (authorBooks != books) {
            authorBooks = books
            notifyItemChanged(viewTypes.indexOf(DetailViewType.typeAuthorBooks))
        }
    }

    fun setBookmarked(value: Int?) {
        if (bookmarked == value) return
        bookmarked = value
        notifyItemChanged(viewTypes.indexOf(DetailViewType.typeBrief))
    }

    /**
     * Dispatches on the holder's class, not the view type: both ad rows reach bindAd and both
     * book-list rows reach bindBookList, while footer and load-more holders match no branch and
     * are left as created.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is BookDetailTopViewHolder -> {
                bindHeader(holder, position)
            }
            is BriefViewHolder -> {
                bindAudioInfo(holder, position)
            }
            is BookPlayViewHolder -> {
                bindAudio(holder, position)
            }
            is IntroViewHolder -> {
                bindDescription(holder, position)
            }
            is ReviewViewHolder -> {
                bindReview(holder, position)
            }
            is RatingReviewViewHolder -> {
                bindRating(holder, position)
            }
            is TopReviewViewHolder -> {
                bindReviewList(holder, position)
            }
            is AdmobNativeAdViewHolder -> {
                bindAd(holder, position)
            }
            is MoreBookViewHolder -> {
                bindBookList(holder, position)
            }
        }
    }

    /**
     * Any value not listed, such as an unknown type, falls to a load-more holder. Both ad types
     * share the native banner layout, and the two more-books rows pass their own type to the
     * factory.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return when (viewType) {
            DetailViewType.typeHeader -> {
                BookDetailTopViewHolder.create(parent, glide)
            }
            DetailViewType.typePlay -> {
                BookPlayViewHolder.factory.create(parent, onItemClickListener, viewLifecycleOwner)
            }
            DetailViewType.typeBrief -> {
                BriefViewHolder.factory.create(parent, onItemClickListener)
            }
            DetailViewType.typeFirstAd -> {
                AdmobNativeAdViewHolder.factory.create(parent, R.layout.view_holder_native_ad_native_banner)
            }
            DetailViewType.typeIntro -> {
                IntroViewHolder.factory.create(parent, onItemClickListener)
            }
            DetailViewType.typeMeReview -> {
                ReviewViewHolder.factory.create(parent, glide, onItemClickListener)
            }
            DetailViewType.typeRating -> {
                RatingReviewViewHolder.factory.create(parent, onItemClickListener)
            }
            DetailViewType.typeTopReviews -> {
                TopReviewViewHolder.factory.create(
                    parent,
                    glide,
                    onItemClickListener,
                    recycledViewPool
                )
            }
            DetailViewType.typeSecondAd -> {
                AdmobNativeAdViewHolder.factory.create(parent, R.layout.view_holder_native_ad_native_banner)
            }
            DetailViewType.typeAuthorBooks -> {
                MoreBookViewHolder.factory.create(
                    parent,
                    glide,
                    DetailViewType.typeAuthorBooks,
                    onItemClickListener,
                    recycledViewPool
                )
            }
            DetailViewType.typeSimilar -> {
                MoreBookViewHolder.factory.create(
                    parent,
                    glide,
                    DetailViewType.typeSimilar,
                    onItemClickListener,
                    recycledViewPool
                )
            }
            DetailViewType.typeFooter -> {
                FooterViewHolder.factory.create(parent)
            }
            else -> {
                LoadMoreViewHolder.factory.create(parent)
            }
        }
    }

    fun setDownloadState(state: String?) {
        if (downloadState == state) return
        downloadState = state
        val index = viewTypes.indexOf(DetailViewType.typeBrief)
        notifyItemChanged(index)
    }

    /**
     * A change rebinds the play row, where bindAudio forwards the flag to bindBook.
     */
    fun setEbookDownloading(value: Boolean) {
        if (ebookDownloading == value) return
        ebookDownloading = value
        val index = viewTypes.indexOf(DetailViewType.typePlay)
        notifyItemChanged(index)
    }

    fun setReview(review: Review?) {
        if (this.review == review) return
        this.review = review
        val index = viewTypes.indexOf(DetailViewType.typeMeReview)
        notifyItemChanged(index)
    }

    /**
     * Takes a non-null Int, so once set, playState is never null again.
     */
    fun setPlayState(state: Int) {
        if (playState == state) return
        playState = state
        val index = viewTypes.indexOf(DetailViewType.typePlay)
        notifyItemChanged(index)
    }

    /**
     * Same rules as setAuthorBooks, for the typeSimilar row, which binds with no author.
     */
    fun setSimilarBooks(books: List<Book>?) {
        if (books.isNullOrEmpty()) return
        if (similarBooks != books) {
            similarBooks = books
            notifyItemChanged(viewTypes.indexOf(DetailViewType.typeSimilar))
        }
    }

    fun setReviews(reviews: List<Review>?) {
        if (reviews.isNullOrEmpty()) return
        if (this.reviews == reviews) return
        this.reviews = reviews

        // The review list row is only added once, right after the rating row
        if (!viewTypes.contains(DetailViewType.typeTopReviews)) {
            // With the initial list, typeRating is at index 6, so typeTopReviews goes to 7 and
            // typeSecondAd moves to 8.
            val index = viewTypes.indexOf(DetailViewType.typeRating)
            viewTypes.add(index + 1, DetailViewType.typeTopReviews)
            // An insert notification keeps the other rows bound while shifting every later row
            // down one; the new row reads the stored list when first bound, so no change notice is
            // needed.
            notifyItemInserted(index + 1)
            return
        }
        // After the first list, a new one only rebinds the existing row.
        notifyItemChanged(viewTypes.indexOf(DetailViewType.typeTopReviews))
    }
}
