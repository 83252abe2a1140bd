/*
 * Robolectric tests of chapter downloads: "download all" in the playlist, queuing a chapter again,
 * the queue screen's controls, removing queued items, and the resume prompt at start. Two
 * repositories share the state. DownloadRepository holds the queue, and AudioRepo holds each
 * chapter's download state and file path. queued() seeds them the way an earlier session would
 * have, and states() and queue() read them back. Finished files are stored in the cache directory
 * from DeviceHelper. slowHost serves a download that stalls partway, so progress and stopping can
 * be observed while the download is still running.
 */
package com.dravemex.book2.screen.downloader

import com.dravemex.book2.screen.main.discovery.Home
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import androidx.work.WorkInfo
import com.dravemex.book2.AppHost
import com.dravemex.book2.common.constants.DownloadStatus
import com.dravemex.book2.common.constants.MediaType
import com.dravemex.book2.dispatcher.BaseEvent
import com.dravemex.book2.dispatcher.KtEventDispatcher
import com.dravemex.book2.playlist.PlaylistBottomSheetFragment
import com.dravemex.book2.repository.db.AppRepo
import com.dravemex.book2.repository.db.AudioRepo
import com.dravemex.book2.repository.db.DownloadRepository
import com.dravemex.book2.repository.model.Book
import com.dravemex.book2.repository.model.DownloadItem
import com.dravemex.book2.screen.bookDetail.BookDetailFragment
import com.dravemex.book2.screen.main.mybook.Shelf
import com.dravemex.book2.screen.starting.StartingActivity
import com.dravemex.book2.util.DeviceHelper
import com.openfreebooks.audiobooks.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** A slow file host on a loopback port (returned): it sends the first 8 KB of a 64 KB file, then waits for [release]. */
fun slowHost(release: CountDownLatch): Int {
    // Port 0 lets the system pick a free loopback port, whose number is returned once the server
    // thread is started.
    val slow = ServerSocket(0)
    // A daemon thread does not keep the test JVM running if release is never counted down.
    thread(isDaemon = true) {
        // Only one connection is accepted, so a second request to this port goes unanswered.
        slow.accept().use { s ->
            s.getInputStream().bufferedReader().let { r -> while (r.readLine().isNotEmpty()) Unit }
            // The headers promise 65536 bytes but only 8192 zero bytes are sent. A client
            // therefore reports 8192 of 65536.
            s.getOutputStream().apply { write("HTTP/1.1 200 OK\r\nContent-Length: 65536\r\n\r\n".toByteArray()); write(ByteArray(8192)); flush() }
            // The connection stays open until release. Then the socket closes, and the transfer
            // ends short of its promised length.
            release.await()
        }
    }
    return slow.localPort
}

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() = Shelf.start()

    /**
     * This returns one download state for each chapter of the book, in the order AudioRepo returns
     * them.
     */
    private fun states(id: String) = runBlocking { AudioRepo.getInstance().getAudiosByBookId(id) }.map { it.downloadState }
    /**
     * This reads the first 100 queue items, more than any test queues.
     */
    private fun queue() = runBlocking { DownloadRepository.getInstance().listPage(0, 100) }
    private fun cached(name: String) = File(DeviceHelper.getCacheDirectory(app), name)

    /** The next alert on screen; delayed alerts (the worker's) come after half a second. */
    private fun alert(): AlertDialog = AppHost.await {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
    }

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** A chapter an earlier session queued, as DownloaderViewModel.downloadAudios stores it. */
    private fun queued(book: Book, index: Int, url: String = book.audios!![index].audio!!, state: String = DownloadStatus.waiting, downloadId: Long? = null) = runBlocking {
        // The chapter's index is stored as a string and used as the item's id within the book.
        DownloadRepository.getInstance().insert(DownloadItem(book.id, "$index", book.audios!![index].name, book.title, url, null, state, MediaType.audioType).also { it.downloadId = downloadId })
        // The chapter's state is set to match the queue item, so the playlist and the queue agree
        // before any screen opens.
        AudioRepo.getInstance().updateAudioDownloadState(book.id, index, state)
    }

    /** J39: "download all" in a kept book's playlist fetches each chapter into the cache folder; a chapter the host lacks ends in the app's alert. */
    @Test
    fun downloadAllFetchesTheChaptersAndAFailureShowsTheAlert() {
        // the file host has lost the last chapter
        Shelf.kept(Shelf.book("b2").apply { audios!![2].audio += ".lost" })
        val main = Shelf.main()
        val grid = Shelf.grid(Shelf.library(main))
        AppHost.await { grid.adapter?.itemCount == 2 }
        Home.row(grid, 0).itemView.findViewById<View>(R.id.view_content).performClick()
        Shelf.detailView(Home.screen<BookDetailFragment>(main), R.id.view_contents).performClick()
        val sheet = AppHost.await { Shelf.find<PlaylistBottomSheetFragment>(main.supportFragmentManager)?.view }
        val all = AppHost.await { sheet.findViewById<View>(R.id.image_view_download_all).takeIf { it.visibility == View.VISIBLE } }
        all.performClick()

        // The chapter the host lacks fails, and the app's alert appears after the delay.
        assertEquals("Download failure, something went wrong!", alert().message())
        // The failed chapter goes back to waiting, while the two chapters the host had end as
        // done.
        assertEquals(listOf(DownloadStatus.done, DownloadStatus.done, DownloadStatus.waiting), states("b2"))
        val files = runBlocking { AudioRepo.getInstance().getAudiosByBookId("b2") }.map { it.file }
        // Only finished chapters get a file path; the failed one keeps null.
        assertEquals(listOf(cached("b2-ch00.wav").path, cached("b2-ch01.wav").path, null), files)
        assertTrue(cached("b2-ch01.wav").length() > 44)
        // No file is left behind under the name of the missing chapter.
        assertFalse(cached("b2-ch02.wav.lost").exists())
        val chapters = sheet.findViewById<RecyclerView>(R.id.recycler_view_playlist)
        // The failed row shows the waiting label, while a finished row hides its state label.
        AppHost.await { Home.row(chapters, 2).itemView.findViewById<TextView>(R.id.text_view_download_state).text == app.getString(R.string.state_download_waiting_2) }
        assertEquals(View.GONE, Home.row(chapters, 0).itemView.findViewById<View>(R.id.text_view_download_state).visibility)
    }

    /** J39: a downloaded chapter's download button tapped again: it shows waiting, then downloaded again. */
    @Test
    fun aDownloadedChapterQueuedAgainEndsDownloaded() {
        val book = Shelf.kept(Shelf.book("b2"))
        // A file already in the cache stands for the chapter's earlier download.
        val earlier = cached("b2-ch00.wav").apply { writeText("wav") }
        // Chapter 0 is marked done with that path before the screen opens.
        runBlocking { AudioRepo.getInstance().updateAudioPath("b2", 0, earlier.path); AudioRepo.getInstance().updateAudioDownloadState("b2", 0, DownloadStatus.done) }
        val main = Shelf.main()
        val grid = Shelf.grid(Shelf.library(main))
        AppHost.await { grid.adapter?.itemCount == 2 }
        Home.row(grid, 0).itemView.findViewById<View>(R.id.view_content).performClick()
        Shelf.detailView(Home.screen<BookDetailFragment>(main), R.id.view_contents).performClick()
        val sheet = AppHost.await { Shelf.find<PlaylistBottomSheetFragment>(main.supportFragmentManager)?.view }
        val chapters = sheet.findViewById<RecyclerView>(R.id.recycler_view_playlist)
        Home.row(chapters, 0).itemView.findViewById<View>(R.id.image_view_download).performClick()
        // The test waits for a WorkManager job tagged "download" to succeed.
        AppHost.await { WorkManager.getInstance(app).getWorkInfosByTag("download").get().any { it.state == WorkInfo.State.SUCCEEDED } }
        assertEquals(DownloadStatus.done, states(book.id)[0])
        // Once the chapter is downloaded again, the queue holds nothing more.
        assertTrue(queue().isEmpty())
        AppHost.await { Home.row(chapters, 0).itemView.findViewById<View>(R.id.text_view_download_state).visibility == View.GONE }
        // The chapter's stored path is still the earlier file's path.
        assertEquals(earlier.path, runBlocking { AudioRepo.getInstance().getAudiosByBookId(book.id) }[0].file)
    }

    /** After a download earlier in the session, the playlist of a book not kept still lists its chapters to download. */
    @Test
    fun playlistOfABookNotKeptListsItsChaptersAfterAnEarlierDownload() {
        // A completion event is posted before any screen exists, as an earlier download in the
        // session would leave it.
        KtEventDispatcher.post(BaseEvent("ACTION_DOWNLOAD_COMPLETED", "b3", "0"))
        val main = Shelf.main()
        // This book is opened from the home screen, not from the library, because it is not kept.
        Shelf.detailView(Shelf.openFromHome(main, "Salt and Cinder"), R.id.view_contents).performClick()
        val sheet = AppHost.await { Shelf.find<PlaylistBottomSheetFragment>(main.supportFragmentManager)?.view }
        // The looper is pumped for a fixed time with short real sleeps. The expected outcome is
        // that nothing changes, so there is no state to wait for.
        repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        // All three chapters must still be listed despite the earlier event.
        assertEquals(3, sheet.findViewById<RecyclerView>(R.id.recycler_view_playlist).adapter!!.itemCount)
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.image_view_download_all).visibility)
    }

    /** J40: the queue screen shows each item's progress, stops and starts all, and removes one item. */
    @Test
    fun queueScreenShowsProgressStopsStartsAndRemoves() {
        val release = CountDownLatch(1)
        val book = Shelf.kept(Shelf.book("b2"))
        // Chapter 0 comes from the slow host and stalls after 8 KB. Chapter 1 uses its normal url.
        queued(book, 0, "http://127.0.0.1:${slowHost(release)}/files/b2-ch00.wav")
        queued(book, 1)
        val main = Shelf.main()
        // The downloader icon starts the queue screen, which is then built from that intent.
        Shelf.library(main).requireView().findViewById<View>(R.id.image_view_downloader).performClick()
        val screen = Robolectric.buildActivity(ListItemDownloadingActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.downloadList)
        val button = screen.findViewById<View>(R.id.image_view_download)
        // There are three rows: two queued chapters and one more row.
        AppHost.await { list.adapter?.itemCount == 3 }
        // Each call waits until the button's colour filter has the given colour.
        fun tint(color: Int) = AppHost.await { ((button as ImageView).colorFilter as PorterDuffColorFilter).color == ContextCompat.getColor(screen, color) }
        // While the queue is stopped, the button shows the error colour.
        tint(R.color.colorError)

        button.performClick()
        // The row's progress reaches 8192, the number of bytes slowHost sends before it stalls.
        val bar = AppHost.await { Home.row(list, 0).itemView.findViewById<ProgressBar>(R.id.progress_bar).takeIf { it.visibility == View.VISIBLE && it.progress == 8192 } }
        // The bar's maximum comes from the Content-Length of 65536.
        assertEquals(65536, bar.max)
        // The download notification shows the same byte count.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(110212)
        assertEquals(8192, shown.extras.getInt(Notification.EXTRA_PROGRESS))
        // The notification uses the download channel, and tapping it opens StartingActivity.
        assertEquals("com.example.book2.DOWNLOAD", shown.channelId)
        assertEquals(StartingActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component?.className)
        // While the queue runs, the button shows the success colour.
        tint(R.color.colorSuccess)

        // Stopping all asks for confirmation, and the positive button confirms it.
        button.performClick()
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        tint(R.color.colorError)
        // Releasing the slow host lets the stalled connection close.
        release.countDown()
        // Both items return to waiting and their download ids are cleared.
        AppHost.await { queue().map { it.state to it.downloadId } == listOf(DownloadStatus.waiting to null, DownloadStatus.waiting to null) }
        assertEquals(listOf("Chapter 1", "Chapter 2"), (0..1).map { Home.row(list, it).itemView.findViewById<TextView>(R.id.text_name).text })

        // Removing the top row takes chapter 0 off the queue.
        Home.row(list, 0).itemView.findViewById<View>(R.id.image_action).performClick()
        AppHost.await { list.adapter?.itemCount == 2 && queue().size == 1 }
        // The removed chapter goes back to not downloaded.
        assertEquals(DownloadStatus.none, states("b2")[0])
        // Starting again downloads chapter 1 from its normal host.
        button.performClick()
        // When the queue is empty, the screen shows its empty layout.
        AppHost.await { queue().isEmpty() && screen.findViewById<View>(R.id.emptyLayout).visibility == View.VISIBLE }
        assertTrue(cached("b2-ch01.wav").exists())
        // With nothing queued, the start button is hidden.
        assertEquals(View.GONE, button.visibility)
    }

    /** J40 fault: removing every queued chapter of a book, one by one, leaves the book not downloaded. */
    @Test
    fun removingEveryQueuedChapterLeavesTheBookNotDownloaded() {
        val book = Shelf.kept(Shelf.book("b2"))
        (0..2).forEach { queued(book, it) }
        val main = Shelf.main()
        Shelf.library(main).requireView().findViewById<View>(R.id.image_view_downloader).performClick()
        val screen = Robolectric.buildActivity(ListItemDownloadingActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.downloadList)
        // the chapters' rows and an ad row
        for (rows in listOf(4, 3, 2, 0)) {
            AppHost.await { list.adapter?.itemCount == rows }
            // Each pass removes whatever row is now on top.
            if (rows > 0) Home.row(list, 0).itemView.findViewById<View>(R.id.image_action).performClick()
        }
        // With every chapter removed, the book's own download state ends as none.
        AppHost.await { runBlocking { AppRepo.getBookById("b2") }!!.downloadState == DownloadStatus.none }
    }

    /** J41: at start, unfinished downloads prompt (only online); no resets their states and keeps other books' chapters, yes resumes them. */
    @Test
    fun startPromptsToResumeUnfinishedDownloads() {
        // b2 gets unfinished queue items, while b3 only has a finished chapter that must survive.
        val book = Shelf.kept(Shelf.book("b2"))
        Shelf.kept(Shelf.book("b3"))
        val earlier = cached("b3-ch00.wav").apply { writeText("wav") }
        runBlocking { AudioRepo.getInstance().updateAudioPath("b3", 0, earlier.path); AudioRepo.getInstance().updateAudioDownloadState("b3", 0, DownloadStatus.done) }
        // Chapter 0 looks mid-download with an old download id, and chapter 1 is waiting.
        queued(book, 0, state = DownloadStatus.downloading, downloadId = 1234L)
        queued(book, 1)

        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The current network is kept so it can be restored after the offline start.
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        network.setActiveNetworkInfo(null)
        // Starting offline must not prompt, yet the unfinished items are reset to waiting with no
        // download id.
        Shelf.main()
        AppHost.await { queue().all { it.state == DownloadStatus.waiting && it.downloadId == null } }
        assertNull(ShadowDialog.getLatestDialog())

        // Each of the next starts has the network back and shows the prompt.
        network.setActiveNetworkInfo(online)
        Shelf.main()
        // Answering no resets b2's chapter states but keeps both items queued.
        alert().let { assertEquals(app.getString(R.string.alert_message_continue_download), it.message()); it.getButton(DialogInterface.BUTTON_NEGATIVE).performClick() }
        AppHost.await { states("b2").take(2) == listOf(DownloadStatus.waiting, DownloadStatus.waiting) }
        assertEquals(2, queue().size)
        // b3's finished chapter keeps its file.
        assertEquals(earlier.path, runBlocking { AudioRepo.getInstance().getAudio("b3", 0) }!!.file)

        // The queue still holds items, so this start prompts again.
        Shelf.main()
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Answering yes downloads both chapters and empties the queue.
        AppHost.await { queue().isEmpty() && states("b2").take(2) == listOf(DownloadStatus.done, DownloadStatus.done) }
        assertTrue(cached("b2-ch00.wav").exists() && cached("b2-ch01.wav").exists())
    }
}
