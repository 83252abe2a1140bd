/*
 * Shows the player as a fully expanded bottom sheet dialog and keeps it in step with the shared
 * player view model. Taps on the transport buttons, the seek bar and the speed and sleep-timer
 * popup menus become PlayerViewModel calls. State comes back through live data that observePlayer
 * routes into the update methods. Listeners are attached in onViewCreated before observation
 * starts in onActivityCreated, and every update finds its views again by id rather than caching
 * them. A queued native ad is bound into the ad container when the view is created, and that
 * container is emptied in onDestroyView.
 */
package com.dravemex.book2.player.sheet

import android.os.Bundle
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.viewModels
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.common.image.GlideImages
import com.dravemex.book2.common.image.ImageLoader
import com.dravemex.book2.common.view.ads.NativeAdBinder
import com.dravemex.book2.ads.NativeAdManager
import com.dravemex.book2.util.Analytics
import com.dravemex.book2.util.AppLogger
import com.dravemex.book2.util.FormatUtils
import com.dravemex.book2.player.MediaBrowserHelper
import com.dravemex.book2.player.MediaService
import com.dravemex.book2.player.PlayerViewModel
import com.dravemex.book2.player.UriUtils
import com.dravemex.book2.playlist.PlaylistBottomSheetFragment
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Implements the click and seek-bar listener interfaces itself, so one instance serves every
 * button and the seek bar, and only the end of a drag issues a seek.
 */
class PlayerBottomSheetFragment : BottomSheetDialogFragment(), View.OnClickListener,
    SeekBar.OnSeekBarChangeListener {
    /**
     * Created on the first ad bound and set back to null in onDestroyView, so it never wraps the
     * container of a destroyed view.
     */
    private var adBinder: NativeAdBinder? = null
    private val tag = "PlayerBottomSheetFragment"
    /**
     * URI string of the background image last loaded; updateMetadata compares against it so
     * repeated metadata for the same item does not reload the background.
     */
    private var albumArtUri: String? = null
    /**
     * Built by MediaBrowserHelper's factory with a context and scoped to this fragment, so it is
     * created on first access and kept across configuration changes.
     */
    private val playerViewModel by viewModels<PlayerViewModel> {
        MediaBrowserHelper.createViewModelFactory(requireContext())
    }

    /**
     * Image requests are tied to this fragment; the loader is created on first use in
     * updateMetadata.
     */
    private val imageLoader by lazy { GlideImages.with(this) }

    /**
     * Takes the speed from the tapped item's title and hands it to the model; any parse failure is
     * caught and printed, so a bad title changes nothing.
     */
    private val speedMenuListener: PopupMenu.OnMenuItemClickListener by lazy {
        PopupMenu.OnMenuItemClickListener { item ->
            item ?: return@OnMenuItemClickListener true
            try {
                // Menu titles end with a unit sign, e.g. "1.5x"
                val title = item.title!!
                // Drops the last character and parses the rest, so "2.0x" becomes "2.0" and then
                // 2.0f.
                val speed = title.subSequence(0, title.length - 1)
                Analytics.logEvent("player_speed_selected", value = speed.toString())
                playerViewModel.setSpeed(speed.toString().toFloat())
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Returning true marks the click handled in every path, including a null item and a
            // failed parse.
            true
        }
    }

    /**
     * Turns the chosen item into an absolute end time in epoch milliseconds and stores it both in
     * MediaService's static field and in the model.
     */
    private val sleepTimerMenuListener: PopupMenu.OnMenuItemClickListener by lazy {
        PopupMenu.OnMenuItemClickListener { item ->
            item ?: return@OnMenuItemClickListener true
            try {
                Analytics.logEvent("player_timer_selected", value = item.title?.toString())
                // The off item stores -1 in both places and returns before any calendar work.
                if (item.itemId == R.id.sleep_timer_off) {
                    MediaService.sleepTimerEndTime = -1
                    playerViewModel.setSleepTimer(-1)
                    return@OnMenuItemClickListener true
                }
                // Starts from now and adds the item's minutes; choosing 45 at 10:00:00 gives an
                // end time of 10:45:00. An item id not listed below leaves the end time at the
                // current moment.
                val sleepTimerCalendar = Calendar.getInstance()
                sleepTimerCalendar.time = Date()
                when (item.itemId) {
                    R.id.sleep_timer_15 -> sleepTimerCalendar.add(Calendar.MINUTE, 15)
                    R.id.sleep_timer_30 -> sleepTimerCalendar.add(Calendar.MINUTE, 30)
                    R.id.sleep_timer_45 -> sleepTimerCalendar.add(Calendar.MINUTE, 45)
                    R.id.sleep_timer_60 -> sleepTimerCalendar.add(Calendar.MINUTE, 60)
                    R.id.sleep_timer_90 -> sleepTimerCalendar.add(Calendar.MINUTE, 90)
                    R.id.sleep_timer_120 -> sleepTimerCalendar.add(Calendar.MINUTE, 120)
                    R.id.sleep_timer_180 -> sleepTimerCalendar.add(Calendar.MINUTE, 180)
                }
                MediaService.sleepTimerEndTime = sleepTimerCalendar.timeInMillis
                playerViewModel.setSleepTimer(sleepTimerCalendar.timeInMillis)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set here, before the dialog is built, for the custom bottom sheet
        // theme to take effect.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        AppLogger.log("$tag:onCreateView")
        return inflater.inflate(R.layout.bottom_sheet_player_fragment, container)
    }

    /**
     * By onStart the content view sits inside the sheet container, so its parent can supply the
     * BottomSheetBehavior. The sheet opens expanded, and skipCollapsed makes a downward drag hide
     * it rather than stop at peek height.
     */
    override fun onStart() {
        super.onStart()
        val parent = view?.parent as View
        val bottomSheetBehavior = BottomSheetBehavior.from(parent)
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        bottomSheetBehavior.setSkipCollapsed(true)
        bottomSheetBehavior.setFitToContents(true)
    }

    /**
     * Registers this fragment for seven controls and the seek bar; onClick tells them apart by id.
     * bindAd runs last because it needs the inflated ad container.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val imageViewBack = this.view?.findViewById<View>(R.id.image_view_back) as ImageView
        imageViewBack.setOnClickListener(this)
        val buttonPrevious = this.view?.findViewById<View>(R.id.image_view_button_previous) as ImageView
        buttonPrevious.setOnClickListener(this)
        val buttonPlay = this.view?.findViewById<View>(R.id.image_view_button_play) as ImageView
        buttonPlay.setOnClickListener(this)
        val buttonNext = this.view?.findViewById<View>(R.id.image_view_button_next) as ImageView
        buttonNext.setOnClickListener(this)
        val textViewSpeed = this.view?.findViewById<View>(R.id.text_view_speed) as TextView
        textViewSpeed.setOnClickListener(this)
        val buttonTimerSleep = this.view?.findViewById<View>(R.id.view_button_time_sleep) as LinearLayout
        buttonTimerSleep.setOnClickListener(this)
        val buttonPlaylist = this.view?.findViewById<View>(R.id.image_view_button_playlist) as ImageView
        buttonPlaylist.setOnClickListener(this)

        val seekBar = this.view?.findViewById<View>(R.id.seek_bar) as AppCompatSeekBar
        seekBar.setOnSeekBarChangeListener(this)

        bindAd()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Starts observation once the view exists, so viewLifecycleOwner is available to the
        // observers.
        observePlayer()
    }

    /**
     * Transport buttons log an analytics event and then call the model; the other ids open a menu,
     * open the playlist or dismiss the sheet. A null view or an unknown id does nothing.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.image_view_button_previous -> {
                Analytics.logEvent("player_previous_pr")
                playerViewModel.skipToPrevious()
            }
            R.id.image_view_button_play -> {
                Analytics.logEvent("player_play_pr")
                playerViewModel.togglePlayPause()
            }
            R.id.image_view_button_next -> {
                Analytics.logEvent("player_next_pr")
                playerViewModel.skipToNext()
            }
            R.id.image_view_back -> close()
            R.id.text_view_speed -> showSpeedMenu()
            R.id.view_button_time_sleep -> showSleepTimerMenu()
            R.id.image_view_button_playlist -> showPlaylist()
        }
    }

    /**
     * Progress changes, including those made while dragging, are ignored; the seek is sent only
     * when the touch ends.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    /**
     * Progress is on the scale set by updateMetadata from the track duration, so the final thumb
     * position goes straight to the model.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        seekBar?.run {
            playerViewModel.seekTo(progress)
        }
    }

    /**
     * Empties the ad container and drops the binder before super, so the next view creation builds
     * a fresh binder around the new container.
     */
    override fun onDestroyView() {
        (view?.findViewById<View>(R.id.ad_view_container) as FrameLayout?)?.removeAllViews()
        adBinder = null
        super.onDestroyView()
    }

    /**
     * Anchors the popup to the timer button; the listener is set before the menu items are
     * inflated and shown.
     */
    private fun showSleepTimerMenu() {
        Analytics.logEvent("player_timer_pr")
        PopupMenu(requireContext(), view?.findViewById<View>(R.id.view_button_time_sleep)!!).apply {
            setOnMenuItemClickListener(sleepTimerMenuListener)
            inflate(R.menu.sleep_timer_menu)
        }.show()
    }

    /**
     * Shown through the activity's fragment manager, so the playlist sheet is a separate dialog
     * rather than a child of this one.
     */
    private fun showPlaylist() {
        Analytics.logEvent("player_playlist_pr")
        PlaylistBottomSheetFragment.newInstance(null)
            .apply {
                show(this@PlayerBottomSheetFragment.activity?.supportFragmentManager!!, this.tag)
            }
    }

    /**
     * Same pattern as the timer menu, anchored to the speed label.
     */
    private fun showSpeedMenu() {
        Analytics.logEvent("player_speed_pr")
        PopupMenu(requireContext(), view?.findViewById<View>(R.id.text_view_speed)!!).apply {
            setOnMenuItemClickListener(speedMenuListener)
            inflate(R.menu.playback_speed_menu)
        }.show()
    }

    private fun close() {
        dismiss()
    }

    private fun bindAd() {
        // Takes one ad from the shared manager; if there is no manager or no ad queued, the
        // container is left as it is.
        val ad = NativeAdManager.getInstance()?.pollNativeAd() ?: return
        // The binder is created once per view and reused by any later call.
        if (adBinder == null) {
            val adViewContainer = view?.findViewById<View>(R.id.ad_view_container)!!
            adBinder = NativeAdBinder(adViewContainer)
        }
        adBinder!!.bindNativeAd(ad)
    }

    /**
     * Each start call on the model comes before the subscription to its related live data.
     * Observers are bound to viewLifecycleOwner, so they stop when the view is destroyed.
     */
    private fun observePlayer() {
        playerViewModel.startObserving()
        playerViewModel.playbackState.observe(viewLifecycleOwner) {
            updatePlaybackState(it)
        }
        playerViewModel.metadata.observe(viewLifecycleOwner) {
            updateMetadata(it)
        }
        playerViewModel.startPositionUpdates()
        playerViewModel.position.observe(viewLifecycleOwner) {
            updatePosition(it)
        }
        playerViewModel.startSleepTimer()
        playerViewModel.sleepTimerRemaining.observe(viewLifecycleOwner) {
            updateSleepTimerText(it)
        }
    }

    /**
     * Null states are ignored. Playing shows the pause icon. Buffering makes the seek bar
     * indeterminate and shows the play icon. Any other state shows play with a normal bar. The
     * speed label formats the current speed with the default locale.
     */
    private fun updatePlaybackState(playbackState: PlaybackStateCompat?) {
        playbackState ?: return
        when (playbackState.state) {
            PlaybackStateCompat.STATE_PLAYING -> {
                (view?.findViewById<View>(R.id.seek_bar) as AppCompatSeekBar).isIndeterminate = false
                (view?.findViewById<View>(R.id.image_view_button_play) as ImageView).setImageResource(R.drawable.ic_pause)
            }
            PlaybackStateCompat.STATE_BUFFERING -> {
                (view?.findViewById<View>(R.id.seek_bar) as AppCompatSeekBar).isIndeterminate = true
                (view?.findViewById<View>(R.id.image_view_button_play) as ImageView).setImageResource(R.drawable.ic_play)
            }
            else -> {
                (view?.findViewById<View>(R.id.seek_bar) as AppCompatSeekBar).isIndeterminate = false
                (view?.findViewById<View>(R.id.image_view_button_play) as ImageView).setImageResource(R.drawable.ic_play)
            }
        }
        (view?.findViewById<View>(R.id.text_view_speed) as TextView).text =
            getString(R.string.playback_speed).format(Locale.getDefault(), playbackState.playbackSpeed)

        // Estimated playback position; computed but not shown
        val estimatedPosition = if (playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
            // Adds the time since the state's last update, scaled by speed: a position of 60000 ms
            // plus 2000 ms elapsed at speed 1.5 gives 63000 ms.
            val timeDelta = SystemClock.elapsedRealtime() - playbackState.lastPositionUpdateTime
            playbackState.position + (timeDelta * playbackState.playbackSpeed).toLong()
        } else {
            playbackState.position
        }
    }

    /**
     * Null metadata is ignored. Both title views get the display title. The seek bar's max and
     * secondary progress are set to the duration, cast to Int, so later positions and seeks use
     * the same scale.
     */
    private fun updateMetadata(metadata: MediaMetadataCompat?) {
        metadata ?: return
        (view?.findViewById<View>(R.id.text_view_title) as TextView).apply { text = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE) }
        (view?.findViewById<View>(R.id.text_view_title_1) as TextView).apply { text = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE) }
        (view?.findViewById<View>(R.id.text_view_artist) as TextView).apply { text = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST) }
        (view?.findViewById<View>(R.id.text_view_album) as TextView).apply { text = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE) }
        (view?.findViewById<View>(R.id.text_view_duration) as TextView).apply { text = FormatUtils.formatDuration(requireContext(),metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)) }
        (view?.findViewById<View>(R.id.seek_bar) as AppCompatSeekBar).apply { max = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION).toInt() }
        (view?.findViewById<View>(R.id.seek_bar) as AppCompatSeekBar).apply { secondaryProgress = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION).toInt() }
        // The cover mask is reloaded on every metadata update, unlike the background image.
        ImageLoader.loadResourceObject(imageLoader, R.drawable.cover_mask, view?.findViewById<View>(R.id.image_view_cover) as ImageView?)
        // Both sides pass through UriUtils.toUriOrEmpty, so a missing art URI yields the same
        // string each time; the background reloads only when that string changes.
        if (albumArtUri == null || albumArtUri != UriUtils.toUriOrEmpty(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)).toString()){
            albumArtUri = UriUtils.toUriOrEmpty(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)).toString()
            ImageLoader.loadUrlPlain(imageLoader, albumArtUri, view?.findViewById<View>(R.id.image_view_back_ground) as ImageView?)
        }
    }

    /**
     * Null positions are skipped. The text shows the raw position while the bar is clamped to max,
     * so a position of 125000 with a max of 120000 sets the progress to 120000.
     */
    private fun updatePosition(position: Long?) {
        position ?: return
        (view?.findViewById<View>(R.id.text_view_current) as TextView).text = FormatUtils.formatDuration(requireContext(), position)
        val seekBar = view?.findViewById<View>(R.id.seek_bar) as AppCompatSeekBar
        seekBar.progress = if (position > seekBar.max)  seekBar.max else position.toInt()
    }

    /**
     * Shows the remaining sleep time from the model as a formatted duration.
     */
    private fun updateSleepTimerText(timeInMillis: Long) {
        (view?.findViewById<View>(R.id.text_view_sleep_timer) as TextView).text = FormatUtils.formatDuration(requireContext(), timeInMillis)
    }

    companion object {
        /**
         * Takes no arguments; the player state comes entirely from the view model.
         */
        fun newInstance() = PlayerBottomSheetFragment()
    }
}
