/*
 * Runs the listening flows through the real UI under Robolectric: tests build MainActivity, tap
 * rows in RecyclerViews and watch the media session's playback state and metadata through
 * MediaBrowserConnection. start() resets process-wide state (the browser connection singleton,
 * MediaService.currentBook, the signed-in user and the database) because these outlive a single
 * test. The helpers chain detail, then tap, then play, and playing() steps the main looper in 20
 * ms slices. That stepping makes timed behaviour, such as the 10 s progress saves, move on the
 * test's clock. Progress is checked both in the local AppRepo and on the server through BookApi.
 */
package com.dravemex.book2.player

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.dravemex.book2.AppHost
import com.dravemex.book2.account.Account
import com.dravemex.book2.SApplication
import com.dravemex.book2.api.BookApi
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.player.sheet.PlayerBottomSheetFragment
import com.dravemex.book2.playlist.PlaylistBottomSheetFragment
import com.dravemex.book2.repository.db.AppDatabase
import com.dravemex.book2.repository.db.AppRepo
import com.dravemex.book2.repository.model.HomeItem
import com.dravemex.book2.screen.bookDetail.BookDetailFragment
import com.dravemex.book2.screen.main.MainActivity
import com.dravemex.book2.screen.main.discovery.Home
import com.dravemex.book2.screen.main.discovery.adapter.DiscoveryAdapter
import com.dravemex.book2.screen.starting.StartingActivity
import com.openfreebooks.audiobooks.R
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The listening jobs (J31-J35), from the app's home screen as a user taps through them. The host
 * plays Android's part: the media session service (SessionRoute) and an audio output that plays
 * at its sample rate (PacedAudioTrack). The player's audio clock reads System.nanoTime and
 * WorkManager reads System.currentTimeMillis; instrumenting them puts both on the test's clock.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RoutedMediaSession::class, RoutedMediaController::class, PacedAudioTrack::class], instrumentedPackages = ["com.google.android.exoplayer2.audio", "androidx.work"])
class ListeningTest {
    private lateinit var app: SApplication
    /**
     * Set only by detail(); sheet(), choose() and the mini-player lookups read it, so they must
     * come after a detail() call.
     */
    private lateinit var main: MainActivity

    @Before
    fun start() {
        // a new process: no browser connection, nothing playing
        MediaBrowserConnection::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // A book left over from an earlier test would otherwise look as if it were already
        // playing.
        MediaService.currentBook = null
        app = AppHost.start()
        AppHost.backend()
        // Every test starts signed out and signs in itself when it needs an account.
        SessionManager.saveUser(null)
        // a fresh install: the database (one per test JVM) starts empty; Room refuses the main thread
        thread { AppDatabase.getDatabase()!!.clearAllTables() }.join()
    }

    /** The seeded listener signed in (the server keeps progress per account; each test plays its own book). */
    private fun signIn() = runBlocking { SessionManager.saveUser(BookApi().login("demo@example.com", "demo1234", "").data!!) }

    /** Waits while the clock runs, so the player's own thread moves on as it would on a device. */
    private fun <T> playing(seconds: Int = 120, done: () -> T?): T = AppHost.await(seconds) {
        // Each pass advances the main looper 20 ms and runs the posted work due in that time, so
        // the player and its timers progress between checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        done()
    }

    /**
     * A getter rather than a stored value, so it picks up the connection rebuilt after start()
     * cleared the singleton.
     */
    private val session get() = MediaBrowserConnection.getInstance(app, ComponentName(app, MediaService::class.java))

    /** The app after onboarding; on home's "New releases" grid, the book titled [title] tapped. */
    private fun detail(title: String): BookDetailFragment {
        // Marks onboarding as done so MainActivity opens straight to the home tabs.
        SessionManager.markOnboardingDone()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = AppHost.await { main.findViewById<RecyclerView>(R.id.rvDiscovery) }
        // Waits up to 30 s for home to load and finds the adapter position of the row whose
        // viewType is 100; takeIf turns a -1 miss into null so the wait goes on.
        val at = AppHost.await(30) { (home.adapter as? DiscoveryAdapter)?.items?.indexOfFirst { (it as? HomeItem)?.viewType == 100 }?.takeIf { it >= 0 } }
        val grid = Home.row(home, at).itemView.findViewById<RecyclerView>(R.id.list)
        // Rows bind only as the grid lays out, so this rescans every item until one shows the
        // title, then clicks its container to navigate.
        AppHost.await {
            (0 until (grid.adapter?.itemCount ?: 0)).map { Home.row(grid, it).itemView }
                .firstOrNull { it.findViewById<TextView>(R.id.text_view_title)?.text == title }
        }.findViewById<View>(R.id.layout_container).performClick()
        val host = main.supportFragmentManager.findFragmentById(R.id.root_nav_host) as NavHostFragment
        // Returns the detail screen only once it shows this title, so navigation has finished and
        // the screen has its data.
        return AppHost.await(30) { (host.childFragmentManager.primaryNavigationFragment as? BookDetailFragment)?.takeIf {
            it.view?.findViewById<TextView>(R.id.text_view_app_short_desc)?.text == title } }
    }

    /** The detail screen's view [id], in whichever row holds it. */
    private fun tap(screen: Fragment, id: Int) {
        val list = screen.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // The view may sit in any row, and rows may not be bound yet, so this waits until some row
        // contains it.
        AppHost.await { (0 until list.adapter!!.itemCount).firstNotNullOfOrNull { Home.row(list, it).itemView.findViewById<View>(id) } }.performClick()
    }

    private val state get() = session.playbackState.value!!
    /**
     * The player publishes the chapter name as the display title and the book as the subtitle, as
     * the first test checks.
     */
    private val title get() = session.metadata.value?.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)

    /** The detail screen of [book], its play button tapped, until the service plays. */
    private fun play(book: String): BookDetailFragment {
        val screen = detail(book)
        tap(screen, R.id.view_play_button)
        // Returns only once the service reports STATE_PLAYING, so callers can read position and
        // metadata straight away.
        playing { state.state == PlaybackStateCompat.STATE_PLAYING }
        return screen
    }

    @Test
    fun j31PlaysTheBookFromTheDetailScreen() {
        signIn()
        play("The Lantern Keeper")
        // resumed where this listener left off on the server: 4 s into the second of two chapters
        assertEquals("Chapter 2", title)
        // A 300 ms window allows for the playback that ran before the state was read.
        assertTrue(state.position in 4000L..4300L)
        assertEquals("The Lantern Keeper", session.metadata.value!!.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE))
        assertEquals("b1", MediaService.currentBook?.id)
        assertEquals("Playing The Lantern Keeper", ShadowToast.getTextOfLatestToast())
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(45881)
        assertEquals("Chapter 2", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // a tap on it opens the app; Android 12+ refuses to build that intent without a mutability flag
        val open = shadowOf(shown.contentIntent)
        assertTrue(open.isActivity && open.isImmutable)
        assertEquals(StartingActivity::class.java.name, open.savedIntent.component?.className)
        // started, not only bound, so it stays while playing: the foreground service
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.component?.className == MediaService::class.java.name })
        // and it plays on to the book's end
        playing { state.state == PlaybackStateCompat.STATE_STOPPED }
        // STOPPED at a position of at least 5 s shows that playback ran on to the end rather than
        // stopping early.
        assertTrue(state.position >= 5000L)
    }

    @Test
    fun j32PlaysTheChapterChosenInThePlaylist() {
        // a listener whose saved point in this book is 1.5 s into Chapter 2
        runBlocking {
            // Bob signs in, and trackListening stores 1500 ms at chapter index 1 of b5 on the
            // server, so a plain play would resume there.
            SessionManager.saveUser(BookApi().login("bob@example.com", "password1", "").data!!)
            BookApi().trackListening("b5", 1500, 1, Date().time)
        }
        val screen = detail("Rivers of the Old Road")
        // Tapping the time-length view opens this book's playlist sheet.
        tap(screen, R.id.view_time_length)
        val rows = sheet<PlaylistBottomSheetFragment>().requireView().findViewById<RecyclerView>(R.id.recycler_view_playlist)
        // Row 0 is Chapter 1, chosen instead of the saved point in Chapter 2.
        Home.row(rows, 0).itemView.performClick()
        // the chapter chosen plays from its start
        playing { state.state == PlaybackStateCompat.STATE_PLAYING && title == "Chapter 1" }
        // A position under 1 s shows the chapter started from zero rather than from the saved 1.5
        // s.
        assertTrue(state.position < 1000L)
        val name = { i: Int -> Home.row(rows, i).itemView.findViewById<TextView>(R.id.text_view_audio_name) }
        // the playing chapter's row is highlighted
        playing { name(0).currentTextColor != name(1).currentTextColor }

        // from the full player: its playlist lists the playing book
        sheet<PlaylistBottomSheetFragment>().dismiss()
        // A click on the mini player's root view opens the full player sheet.
        main.supportFragmentManager.findFragmentById(R.id.bottom_player_fragment)!!.requireView().performClick()
        sheet<PlayerBottomSheetFragment>().requireView().findViewById<View>(R.id.image_view_button_playlist).performClick()
        // arguments == null picks the sheet opened from the player, which tells it apart from the
        // one opened from the detail screen; isResumed skips a sheet that is still being
        // dismissed.
        val current = AppHost.await { main.supportFragmentManager.fragments.firstOrNull { it is PlaylistBottomSheetFragment && it.arguments == null && it.isResumed } }
        // Row 1 switches playback to Chapter 2.
        Home.row(current.requireView().findViewById(R.id.recycler_view_playlist), 1).itemView.performClick()
        playing { title == "Chapter 2" && state.state == PlaybackStateCompat.STATE_PLAYING }
    }

    @Test
    fun j33ControlsPlaybackFromTheMiniAndFullPlayer() {
        // No one is signed in here, so playback starts at Chapter 1, as the wait below expects.
        val screen = play("Salt and Cinder")
        val mini = main.findViewById<View>(R.id.bottom_player_controller_frame)
        assertEquals(View.VISIBLE, mini.visibility)
        AppHost.await { mini.findViewById<TextView>(R.id.titleText).text == "Chapter 1" }
        val miniPlay = mini.findViewById<View>(R.id.image_view_button_play)
        // The same button toggles playback: the first click pauses and the second resumes.
        miniPlay.performClick()
        playing { state.state == PlaybackStateCompat.STATE_PAUSED }
        miniPlay.performClick()
        playing { state.state == PlaybackStateCompat.STATE_PLAYING }

        main.supportFragmentManager.findFragmentById(R.id.bottom_player_fragment)!!.requireView().performClick()
        val player = sheet<PlayerBottomSheetFragment>().requireView()
        player.findViewById<View>(R.id.image_view_button_next).performClick()
        playing { title == "Chapter 2" }
        AppHost.await { player.findViewById<TextView>(R.id.text_view_title).text == "Chapter 2" }
        player.findViewById<View>(R.id.image_view_button_previous).performClick()
        playing { title == "Chapter 1" }

        // a finger put down and lifted at 60% of the bar: 3 s into the 5 s chapter
        val bar = player.findViewById<SeekBar>(R.id.seek_bar)
        // Waits until layout gives the bar a width and max matches the 5 s chapter; otherwise x
        // would be computed from zeros.
        AppHost.await { bar.width > 0 && bar.max == 5000 }
        // x lies 60% of the way along the track inside the padding, and 0.6 × 5000 ms gives 3000
        // ms.
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * 0.6f
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // obtain(downTime, eventTime, action, x, y, metaState): a down and an up at one spot
            // make the SeekBar jump there.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.height / 2f, 0))
        // The range allows for playback moving past 3000 ms before the check.
        playing { state.position in 2900..3500 }

        player.findViewById<View>(R.id.text_view_speed).performClick()
        // Clicks the 1.5x item of the speed menu; the label then shows the speed with two
        // decimals.
        choose("1.5x")
        playing { state.playbackSpeed == 1.5f }
        AppHost.await { player.findViewById<TextView>(R.id.text_view_speed).text == "1.50x" }

        player.findViewById<View>(R.id.view_button_time_sleep).performClick()
        choose("15 minutes")
        // The end time is an absolute Date time, so by the time it is read, 15 minutes from now
        // lies between 14 and 15 minutes away.
        assertTrue(MediaService.sleepTimerEndTime - Date().time in 14 * 60_000L..15 * 60_000L)
        // The countdown starting with 14:5 shows it is ticking down from 15 minutes.
        playing { player.findViewById<TextView>(R.id.text_view_sleep_timer).text.startsWith("14:5") }
        // 15 minutes later: the timer reads java.util.Date, the JVM's own clock, which a test can't move
        MediaService.sleepTimerEndTime = Date().time
        // Reaching the end time pauses the session rather than stopping it.
        playing { state.state == PlaybackStateCompat.STATE_PAUSED }

        player.findViewById<View>(R.id.image_view_button_play).performClick()
        playing { state.state == PlaybackStateCompat.STATE_PLAYING }
        // headphones unplugged
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        playing { state.state == PlaybackStateCompat.STATE_PAUSED }

        // back on the home tabs the mini player is hidden
        sheet<PlayerBottomSheetFragment>().dismiss()
        // Going back from the detail screen returns to the home tabs.
        screen.requireView().findViewById<View>(R.id.image_view_back).performClick()
        AppHost.await { mini.visibility == View.GONE }
    }

    @Test
    fun j34SavesProgressEveryTenSecondsWhilePlaying() {
        signIn()
        play("The Quiet Meridian")
        // Measured on the looper clock that playing() advances, not on wall time.
        val from = SystemClock.uptimeMillis()
        // Polls the database until b4 has a positive saved position; -1 stands in for null so the
        // wait goes on.
        val saved = playing { runBlocking { AppRepo.getBookById("b4") }?.takeIf { (it.listeningCurrentDuration ?: -1) > 0 } }
        // The first save is due 10 s after play, and the window allows 200 ms early and 600 ms
        // late for the 20 ms steps.
        assertTrue(SystemClock.uptimeMillis() - from in 9_800L..10_600L)
        // 10 s into chapters of 4 s, 5 s and 6 s: 1 s into the third
        assertEquals(2L, saved.listeningAudioIndex)
        // Around 1000 ms, with the window widened for timing.
        assertTrue(saved.listeningCurrentDuration!! in 700L..1_500L)
        // The same point is sent to the server, and this waits until the bookmark list shows b4.
        val sent = AppHost.await { runBlocking { BookApi().getBookmarked(0, 20) }.data?.firstOrNull { it.bookId == "b4" } }
        assertEquals(saved.listeningAudioIndex, sent.currentAudioIndex)
        assertEquals(saved.listeningCurrentDuration, sent.currentPos)
    }

    /** Fault: each report of playing (the start, every chapter change) began one more 10 s chain of saves. */
    @Test
    fun progressIsSavedOnceEveryTenSecondsAcrossChapterChanges() {
        play("The Quiet Meridian")
        val from = SystemClock.uptimeMillis()
        // chapters of 4 s, 5 s and 6 s: two chapter changes before the first save
        playing { SystemClock.uptimeMillis() - from >= 14_800L }
        // A single work entry under the save tag shows that the start and the two chapter changes
        // shared one series of saves.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag("track_user_data").get().size)
    }

    /** Fault: a destroyed service kept its player and its 10 s progress checks running. */
    @Test
    fun aDestroyedServiceStopsCheckingProgress() {
        // Signs in a freshly created account.
        Account.signedIn(Account.newAccount())
        play("The Quiet Meridian")
        // The progress noted right after playback started.
        val noted = MediaService.currentBook!!.listeningCurrentDuration
        // Destroys the media service directly, as the system would.
        AppHost.media.destroy()
        // 11 s on the looper clock passes the 10 s check point, and the noted progress must stay
        // as it was.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals(noted, MediaService.currentBook!!.listeningCurrentDuration)
    }

    /** Fault: each progress save waited on the main thread for the database, so a busy database froze the app. */
    @Test
    fun progressSavesLeaveTheMainThreadFree() {
        // a listener with no saved point, so the book plays from its start
        Account.signedIn(Account.newAccount())
        play("The Quiet Meridian")
        val from = SystemClock.uptimeMillis()
        // Stops just before the 10 s save comes due.
        playing { SystemClock.uptimeMillis() - from >= 9_500L }
        val held = CountDownLatch(1)
        val release = CountDownLatch(1)
        var waitedOut = false
        // another write holds the database through the 10 s save
        val writer = thread { AppDatabase.getDatabase()!!.runInTransaction { held.countDown(); waitedOut = !release.await(10, TimeUnit.SECONDS) } }
        // Makes sure the transaction holds the database before the save comes due.
        held.await()
        // Runs the looper through the 10 s save while the database is held.
        playing { SystemClock.uptimeMillis() - from >= 10_200L }
        release.countDown()
        // join makes waitedOut, written on the writer thread, visible here before it is read.
        writer.join()
        assertFalse(waitedOut)
        // and the save lands once the database is free
        val checked = MediaService.currentBook!!.listeningCurrentDuration
        // The deferred write lands with the value the progress check saw.
        AppHost.await { runBlocking { AppRepo.getBookById("b4") }?.listeningCurrentDuration == checked }
    }

    @Test
    fun j35RemindsTheListenerToResumeADayLater() {
        // Plays b6 with no account; the wait below expects exactly one reminder to be scheduled.
        play("Small Hours")
        // the first play of the day schedules the reminder
        val work = WorkManager.getInstance(app)
        // singleOrNull gives null for none or for several, so this waits for exactly one enqueued
        // reminder.
        AppHost.await { work.getWorkInfosByTag("resume_calling_worker").get().singleOrNull()?.state == WorkInfo.State.ENQUEUED }
        // Waits until b6 has a saved position before pausing.
        playing { runBlocking { AppRepo.getBookById("b6") }?.listeningCurrentDuration?.takeIf { it > 0 } }
        // The mini player's play button, clicked while playing, pauses.
        main.findViewById<View>(R.id.image_view_button_play).performClick()
        playing { state.state == PlaybackStateCompat.STATE_PAUSED }

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val reminder = { notifications.allNotifications.firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE) == "Resume listening" } }
        // No reminder is posted before the day has passed.
        assertEquals(null, reminder())
        // WorkManager is instrumented onto this clock, so moving it 24 hours makes the delayed
        // work fall due.
        ShadowSystemClock.advanceBy(Duration.ofHours(24))
        val shown = AppHost.await { reminder() }
        // The reminder names the paused book.
        assertEquals("Small Hours", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // and the next reminder is scheduled
        AppHost.await { work.getWorkInfosByTag("resume_calling_worker").get().count { it.state == WorkInfo.State.ENQUEUED } == 1 }
    }

    /**
     * Waits for a fragment of type F that has reached resumed, so its view exists; reified lets
     * the as? check use F at runtime.
     */
    private inline fun <reified F : Fragment> sheet(): F =
        AppHost.await { main.supportFragmentManager.fragments.firstNotNullOfOrNull { it as? F }?.takeIf { it.isResumed } }

    /** The item titled [title] of the menu the app has just popped up, tapped. */
    private fun choose(title: String) {
        // A popup is not in the activity's views; Robolectric keeps the latest popup window, whose
        // content is searched for its ListView.
        val list = AppHost.await { shadowOf(app).latestPopupWindow?.takeIf { it.isShowing }?.contentView?.let(::listIn) }
        // The adapter's items are MenuItems, and the first with the given title is chosen.
        val i = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).title == title }
        // performItemClick goes through the list's item-click listener, as a real tap would.
        list.performItemClick(null, i, list.adapter.getItemId(i))
    }

    /**
     * Depth-first search that returns the view itself if it is a ListView, otherwise the first
     * ListView found among its children.
     */
    private fun listIn(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::listIn)
}
