/*
 * Shows a compact player bar that stays collapsed until playback starts or a track with a title or
 * subtitle arrives, then expands once. Tapping the play icon toggles play and pause through
 * PlayerViewModel, and tapping anywhere else on the bar opens the full player bottom sheet. After
 * the activity is created, the fragment starts the view model and subscribes to its playback
 * state, metadata and position LiveData, all tied to the view lifecycle. Metadata sets the
 * progress bar maximum from the track duration, and position updates fill the bar up to that
 * maximum. playerShown is cleared when the view is destroyed, so a recreated view expands again.
 */
package com.dravemex.book2.screen.bottomPlayer

import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.util.Analytics as AnalyticsHelper
import com.dravemex.book2.util.ViewExpander
import com.dravemex.book2.player.MediaBrowserHelper
import com.dravemex.book2.player.PlayerViewModel
import com.dravemex.book2.player.sheet.PlayerBottomSheetFragment

class BottomPlayerFragment : Fragment(), View.OnClickListener {
    // Set once the view has been expanded for the first playback state or metadata.
    private var playerShown = false
    /**
     * The factory producer runs lazily on first access, so requireContext only needs the fragment
     * to be attached by the time the view model is first used.
     */
    private val viewModel: PlayerViewModel by viewModels(
        factoryProducer = {
            MediaBrowserHelper.createViewModelFactory(requireContext())
        }
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The play button and the root view share one listener, and onClick tells them apart by
        // view id.
        requireView().findViewById<ImageView>(ResourceIds.playButton).setOnClickListener(this)
        view.setOnClickListener(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        observeViewModel()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.image_view_button_play -> onPlayClicked()
            // This branch matches a tap on the bar itself, because the root view's own id is
            // compared at click time.
            requireView().id -> openPlayerSheet()
        }
    }

    private fun openPlayerSheet() {
        AnalyticsHelper.log("bottom_player_pr")
        val playerBottomSheetFragment = PlayerBottomSheetFragment.newInstance()
        // The sheet is shown with the activity's fragment manager, so it is hosted by the activity
        // rather than nested in this fragment.
        playerBottomSheetFragment.show(activity?.supportFragmentManager!!, playerBottomSheetFragment.tag)
    }

    private fun onPlayClicked() {
        AnalyticsHelper.log("bottom_player_play_pr")
        viewModel.togglePlayPause()
    }

    private fun observeViewModel() {
        // startObserving is called before any LiveData observer is attached.
        viewModel.startObserving()

        viewModel.playbackState.observe(viewLifecycleOwner, Observer {
            updatePlaybackState(it)
        })

        viewModel.metadata.observe(viewLifecycleOwner, Observer {
            updateMetadata(it)
        })

        // Position updates are started before the position observer is attached.
        viewModel.startPositionUpdates()
        viewModel.position.observe(viewLifecycleOwner, Observer {
            updateProgress(it)
        })
    }

    private fun updatePlaybackState(playbackState: PlaybackStateCompat) {
        // Any state other than STATE_NONE expands the bar. This check and the one in
        // updateMetadata share playerShown, so whichever arrives first triggers the single
        // expansion.
        if (!playerShown && view != null && playbackState.state != PlaybackStateCompat.STATE_NONE) {
            ViewExpander.expand(view, 100)
            playerShown = true
        }
        // PLAYING shows the pause icon with no spinner. BUFFERING shows the spinner next to the
        // play icon. All other states, such as paused, stopped or error, hide the spinner and show
        // the play icon.
        when (playbackState.state) {
            PlaybackStateCompat.STATE_PLAYING -> {
                requireView().findViewById<ProgressBar>(ResourceIds.bufferingProgress).setVisibility(View.GONE)
                requireView().findViewById<ImageView>(ResourceIds.playButton).setImageResource(R.drawable.ic_pause)
            }
            PlaybackStateCompat.STATE_BUFFERING -> {
                requireView().findViewById<ProgressBar>(ResourceIds.bufferingProgress).setVisibility(View.VISIBLE)
                requireView().findViewById<ImageView>(ResourceIds.playButton).setImageResource(R.drawable.ic_play)
            }
            else -> {
                requireView().findViewById<ProgressBar>(ResourceIds.bufferingProgress).setVisibility(View.GONE)
                requireView().findViewById<ImageView>(ResourceIds.playButton).setImageResource(R.drawable.ic_play)
            }
        }
    }


    private fun updateMetadata(metadata: MediaMetadataCompat?) {
        // Either a display title or a display subtitle is enough to expand the bar. Metadata that
        // has neither leaves the bar collapsed.
        if (!playerShown && view != null &&
            metadata != null &&
            (metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE) != null ||
                    metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE) != null)
        ) {
            ViewExpander.expand(view, 100)
            playerShown = true
        }
        requireView().findViewById<TextView>(ResourceIds.titleText).setText(metadata!!.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE))
        requireView().findViewById<TextView>(ResourceIds.subtitleText).setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE))
        // The duration is in milliseconds and is narrowed from Long to Int to become the bar
        // maximum, so positions are compared in the same unit.
        requireView().findViewById<ProgressBar>(ResourceIds.playbackProgress).setMax(
            metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION).toInt()
        )
    }


    override fun onDestroyView() {
        // Resetting here lets the next view created for this fragment run its expansion again.
        playerShown = false
        super.onDestroyView()
    }

    private fun updateProgress(position: Long?) {
        if (position == null) return
        // The progress is clamped to the bar maximum. For example, with a max of 60000, a position
        // of 61000 sets the progress to 60000, while a position of 30000 sets it to 30000.
        requireView().findViewById<ProgressBar>(ResourceIds.playbackProgress).progress = when {
            position > requireView().findViewById<ProgressBar>(ResourceIds.playbackProgress).max -> requireView().findViewById<ProgressBar>(ResourceIds.playbackProgress).max
            else -> position.toInt()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottom_player_controller_fragment, container, false)
    }
}
