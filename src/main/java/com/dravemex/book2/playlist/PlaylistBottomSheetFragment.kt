/*
 * Shows one book's playlist in a bottom sheet and turns row taps into playback or download
 * requests. The book comes from the fragment arguments or, when none were given, from the media
 * service's current book; without a book the sheet only shows its layout. Once the view is
 * started, player metadata drives which row the adapter highlights. The downloader's audio list
 * refreshes the rows and decides whether the download-all button is shown. Row clicks arrive
 * through onItemClick with an action string set by the view holder.
 */
package com.dravemex.book2.playlist

import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.common.constants.DownloadStatus
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.ext.makeVisible
import com.dravemex.book2.listener.ItemClickListener
import com.dravemex.book2.util.Analytics
import com.dravemex.book2.player.MediaBrowserHelper
import com.dravemex.book2.player.MediaService
import com.dravemex.book2.player.PlayerViewModel
import com.dravemex.book2.repository.model.Audio
import com.dravemex.book2.repository.model.Book
import com.dravemex.book2.screen.downloader.DownloaderViewModel

/**
 * A fragment to display an audio playlist.
 */
class PlaylistBottomSheetFragment : BottomSheetDialogFragment(), ItemClickListener {
    private val playerViewModel by viewModels<PlayerViewModel> {
        MediaBrowserHelper.createViewModelFactory(requireContext())
    }
    private val downloaderViewModel by viewModels<DownloaderViewModel>()
    private val adapter: PlaylistAdapter by lazy { PlaylistAdapter(this) }

    private var book: Book? = null

    /**
     * Dispatches on the action string sent by PlaylistItemViewHolder. "item" starts playback at
     * the tapped position, and "download" queues that single audio. An item that isn't an Audio is
     * ignored.
     */
    override fun onItemClick(action: Any?, position: Int?, item: Any?, extra: String?) {
        if (item !is Audio) return
        if (action == "item") {
            Analytics.logEvent("audio_selected",
                    audio_index = position,
                    audio_id = item.id.toString(),
                    audio_name = item.name)
            // Playback is requested only when the player already has metadata and the book has an
            // id. The book's audio list is first replaced with the downloader's current list.
            if (playerViewModel.metadata.value != null && book != null && book?.id != null) {
                book?.audios = downloaderViewModel.audios.value
                playerViewModel.playBook(book, position)
            }
        } else if (action == "download") {
            Analytics.logEvent("download_audio_selected",
                    audio_index = position,
                    audio_id = item.id.toString(),
                    audio_name = item.name)
            // Marks the book's copy of the audio as waiting and redraws that row before handing
            // the download to the view model.
            book!!.audios?.get(position!!)?.downloadState = DownloadStatus.waiting
            adapter.notifyItemChanged(position!!)
            downloaderViewModel.downloadAudio(book, item)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.bottom_sheet_playlist_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(ResourceIds.recycler_view_playlist).adapter = adapter
        // newInstance leaves the arguments unset for a null book, so that case falls back to the
        // book the media service is currently holding.
        this.book = if (arguments == null) {
            MediaService.currentBook
        } else {
            requireArguments().getSerializable(ARG_BOOK) as? Book
        }
        // With no book, neither the observers nor the download-all listener are set up.
        if (book == null) return
        view.findViewById<TextView>(ResourceIds.text_view_book_title).text = book?.title
        adapter.bookId = book?.id
        adapter.title = book?.title

        setUpObservers()
        view.findViewById<ImageView>(ResourceIds.image_view_download_all).setOnClickListener(::downloadAll)
    }

    private fun downloadAll(anchor: View) {
        downloaderViewModel.downloadAudios(book, downloaderViewModel.audios.value)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // setStyle only takes effect if it is called before the dialog is created, which is why it
        // runs before super.onCreate.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
        super.onCreate(savedInstanceState)
    }

    private fun setUpObservers() {
        // Selection updates begin only once the view is started. The metadata's "bookId" and media
        // id go to updateSelection, which clears the highlight for any other book.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            playerViewModel.startObserving()
            playerViewModel.metadata
                    .observe(viewLifecycleOwner, Observer {
                        try {
                            adapter.updateSelection(it.getString("bookId"),
                                    it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    })
        }
        downloaderViewModel.audios.observe(viewLifecycleOwner, Observer<List<Audio>?> { audios ->
            updateDownloadAllVisibility(audios)
        })
        // book is non-null here because onViewCreated returns before calling this when it is null.
        downloaderViewModel.subscribeDownloadStatusByBook(book!!.id, book!!.audios)
    }

    private fun updateDownloadAllVisibility(audios: List<Audio>?) {
        // A null or empty list keeps the adapter's current rows, but the button's visibility is
        // still recalculated.
        if (audios != null && audios.isNotEmpty()) adapter.audios = audios
        val hasPendingDownloads = downloaderViewModel.hasPendingDownloads()
        if (hasPendingDownloads) {
            requireView().findViewById<View>(ResourceIds.image_view_download_all).makeVisible()
        } else {
            requireView().findViewById<View>(ResourceIds.image_view_download_all).makeGone()
        }
    }

    companion object {
        private const val ARG_BOOK = "book"

        fun newInstance(book: Book?): PlaylistBottomSheetFragment = PlaylistBottomSheetFragment().apply {
            book?.let {
                arguments = Bundle().apply {
                    putSerializable(ARG_BOOK, it)
                }
            }
        }
    }
}
