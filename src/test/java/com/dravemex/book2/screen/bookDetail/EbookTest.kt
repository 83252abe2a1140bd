/*
 * Tests the ebook flow from the detail screen into the FBReader activity. One test has the read
 * button download the ebook through unique WorkManager work, post a progress notification and a
 * completion notification, and then open the stored file; a second tap opens that file with no new
 * work. Another test holds a download open on a slow host to check progress on the detail after
 * coming back from the description page. Two reader tests write a small EPUB with nested parts,
 * chapters and scenes, then drive the contents dialog and the bookmark list. Shelf prepares the
 * app and books, and activities Robolectric only records are built here from their intents.
 */
package com.dravemex.book2.screen.bookDetail

import com.dravemex.book2.screen.main.discovery.Home
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.dravemex.book2.AppHost
import com.dravemex.book2.common.ext.openBook
import com.dravemex.book2.screen.downloader.slowHost
import com.dravemex.book2.screen.main.mybook.Shelf
import com.dravemex.book2.screen.moreBookDetail.MoreBookDetailFragment
import com.dravemex.book2.util.EbookFileHelper
import com.dravemex.book2.worker.BookWorkScheduler
import com.openfreebooks.audiobooks.R
import org.geometerplus.android.fbreader.FBReader
import org.geometerplus.android.fbreader.activity.BookmarksActivity
import org.geometerplus.fbreader.book.Bookmark
import org.geometerplus.zlibrary.ui.android.R as FR
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class EbookTest {
    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() = Shelf.start()

    /**
     * Each nextStartedActivity call removes one recorded intent, so this drains intents until one
     * targets FBReader and skips the others.
     */
    private fun nextReader(): android.content.Intent = AppHost.await {
        shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == FBReader::class.java.name }
    }

    /** J42: the read button downloads the ebook (progress notification with Cancel, then Completed) and opens it; a second tap opens the stored file. */
    @Test
    fun readButtonDownloadsTheEbookThenOpensTheStoredFile() {
        val main = Shelf.main()
        val detail = Shelf.openFromHome(main, "The Lantern Keeper")
        val book = Shelf.detail(detail)!!
        val read = Shelf.detailView(detail, R.id.view_read_button)
        read.performClick()

        val reader = nextReader()
        val file = EbookFileHelper.getEbookFile(app, book.id, book.ebook)!!
        assertEquals(file.path, reader.getStringExtra(FBReader.EXTRA_PATH))
        // "PK" is the ZIP signature that opens every EPUB, so the stored file holds the downloaded
        // archive.
        assertEquals("PK", file.readText().take(2))
        // The temporary file no longer exists once the download is complete.
        assertFalse(EbookFileHelper.getTempEbookFile(app, book.id, book.ebook)!!.exists())
        // generateSequence stops at the first null, so this drains every started service and keeps
        // the notification from the last one that carried one.
        val progress = generateSequence { shadowOf(app).nextStartedService }
            .mapNotNull { it.getParcelableExtra<Notification>("KEY_NOTIFICATION") }.last()
        assertTrue(progress.extras.getString(Notification.EXTRA_TEXT)!!.startsWith("Progress"))
        assertEquals("Cancel", progress.actions.single().title)
        val done = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // The completion notice is checked among the notifications posted to NotificationManager,
        // not in the service intents.
        assertTrue(done.any { it.extras.getString(Notification.EXTRA_TEXT) == "Completed \u2713" })

        read.performClick()
        assertEquals(file.path, nextReader().getStringExtra(FBReader.EXTRA_PATH))
        val works = WorkManager.getInstance(app).getWorkInfosForUniqueWork(BookWorkScheduler.buildTag(book.id)).get()
        // The unique work holds a single SUCCEEDED entry, so the second tap opened the stored file
        // without queueing another download.
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), works.map { it.state })
    }

    /** J42 fault: back on the detail from the description page, the read button's row shows the download's progress. */
    @Test
    fun readProgressShowsAfterComingBackToTheDetail() {
        // The slow host holds its response until this latch is released, so the download stays in
        // progress while the UI is checked.
        val release = CountDownLatch(1)
        // Deleting the stored file makes the read button start a download instead of opening the
        // file.
        val book = Shelf.book("b1").also { EbookFileHelper.getEbookFile(app, it.id, it.ebook)!!.delete() }
        Shelf.kept(book.apply { ebook = "http://127.0.0.1:${slowHost(release)}/files/b1.epub" })
        val main = Shelf.main()
        val detail = Shelf.openFromHome(main, "The Lantern Keeper")
        Shelf.detailView(detail, R.id.tvDescription).performClick()
        Home.screen<MoreBookDetailFragment>(main)
        main.onBackPressedDispatcher.onBackPressed()
        Shelf.detailView(Home.screen<BookDetailFragment>(main), R.id.view_read_button).performClick()
        // The progress text, ending in "%", is read through the detail obtained before the trip to
        // the description page.
        AppHost.await { (Shelf.detailView(detail, R.id.text_view_ebook_progress) as TextView).text.endsWith("%") }
        release.countDown()
        // The latch is released and the test waits for all the work to finish, so no download runs
        // on past the test.
        AppHost.await { WorkManager.getInstance(app).getWorkInfosForUniqueWork(BookWorkScheduler.buildTag(book.id)).get().all { it.state.isFinished } }
    }

    /** An ebook in parts, as a stored download: Part One (Chapters 1-4; Chapter 1 in Scenes 1-2), Part Two (Chapters 5-8). */
    private fun ebookInParts(file: File) = ZipOutputStream(file.outputStream()).use { zip ->
        fun put(name: String, text: String) { zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() }
        // The container points at book.opf, where the manifest lists the NCX and chapters 1 to 8
        // and the spine gives their reading order.
        put("META-INF/container.xml", """<container><rootfiles><rootfile full-path="book.opf"/></rootfiles></container>""")
        put("book.opf", """<package><manifest><item id="ncx" href="toc.ncx" media-type="application/x-dtbncx+xml"/>""" +
            (1..8).joinToString("") { """<item id="c$it" href="c$it.xhtml" media-type="application/xhtml+xml"/>""" } +
            """</manifest><spine toc="ncx">""" + (1..8).joinToString("") { """<itemref idref="c$it"/>""" } + "</spine></package>")
        (1..8).forEach { put("c$it.xhtml", "<html><body><p>" + "Chapter $it. ".repeat(400) + "</p></body></html>") }
        // Builds one navPoint, with any nested points passed in inner.
        fun point(label: String, src: String, inner: String = "") = """<navPoint><navLabel><text>$label</text></navLabel><content src="$src"/>$inner</navPoint>"""
        // A part links to its first chapter's file, and only Chapter 1 gets nested points: two
        // scenes that both link to c1.xhtml.
        fun part(name: String, chapters: IntRange) = point(name, "c${chapters.first}.xhtml", chapters.joinToString("") { point("Chapter $it", "c$it.xhtml", if (it == 1) point("Scene 1", "c1.xhtml") + point("Scene 2", "c1.xhtml") else "") })
        put("toc.ncx", "<ncx><navMap>" + part("Part One", 1..4) + part("Part Two", 5..8) + "</navMap></ncx>")
    }

    /** Fault: collapsing a part took out only its chapters; the scenes of an opened chapter stayed, under no parent. */
    @Test
    fun collapsingAPartAlsoHidesTheScenesOfItsOpenedChapter() {
        // The EPUB is written to the path the helper gives for b1, so openBook finds a stored
        // ebook there.
        val file = EbookFileHelper.getEbookFile(app, "b1", "http://host/files/b1.epub")!!.also { ebookInParts(it) }
        app.openBook("The Lantern Keeper", file.path)
        val reader = Robolectric.buildActivity(FBReader::class.java, nextReader()).setup().visible().get()
        (reader.window.decorView as ViewGroup).all(Button::class.java).first().performClick()
        val list = ((ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView as ViewGroup).all(RecyclerView::class.java).single()
        // Row 0 expands Part One and row 1 then expands Chapter 1, so two levels are open when
        // Part One collapses again below.
        Home.row(list, 0).itemView.performClick()
        Home.row(list, 1).itemView.performClick()
        assertEquals(listOf("Part One", "Chapter 1", "Scene 1", "Scene 2", "Chapter 2"), titles(list).take(5))
        Home.row(list, 0).itemView.performClick()
        assertEquals(listOf("Part One", "Part Two"), titles(list))
    }

    /**
     * Each row is fetched through Home.row and its title is read from the reader's
     * tocNameTextView.
     */
    private fun titles(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { Home.row(list, it).itemView.findViewById<TextView>(FR.id.tocNameTextView).text.toString() }

    /**
     * Collects matching views depth first: each child is tested, then its own descendants follow,
     * so the order matches the layout tree and is safe to destructure.
     */
    private fun <T : View> ViewGroup.all(type: Class<T>): List<T> = (0 until childCount).map { getChildAt(it) }
        .flatMap { (if (type.isInstance(it)) listOf(type.cast(it)!!) else emptyList()) + ((it as? ViewGroup)?.all(type) ?: emptyList()) }

    /** J43: in the reader, the contents expand, collapse and jump to a chapter; a bookmark is listed, opened, and deleted from its menu. */
    @Test
    fun readerContentsAndBookmarks() {
        val file = EbookFileHelper.getEbookFile(app, "b1", "http://host/files/b1.epub")!!.also { ebookInParts(it) }
        app.openBook("The Lantern Keeper", file.path)
        val reader = Robolectric.buildActivity(FBReader::class.java, nextReader()).setup().visible().get()
        val root = reader.window.decorView as ViewGroup
        // The destructuring relies on tree order: the first three buttons are contents, bookmarks
        // and add.
        val (contents, bookmarks, add) = root.all(Button::class.java)
        val page = root.all(ScrollView::class.java).single()
        // the window's frames: laid out as on a screen
        fun <T> shown(what: () -> T?) = AppHost.await { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); what() }
        // The wait lasts until the content is taller than the scroll view, since a scroll position
        // means nothing before that.
        shown { page.getChildAt(0).height.takeIf { it > page.height } }

        contents.performClick()
        val toc = ShadowDialog.getLatestDialog() as AlertDialog
        val list = (toc.window!!.decorView as ViewGroup).all(RecyclerView::class.java).single()
        assertEquals(listOf("Part One", "Part Two"), titles(list))
        Home.row(list, 0).itemView.performClick()
        assertEquals(listOf("Part One", "Chapter 1", "Chapter 2", "Chapter 3", "Chapter 4", "Part Two"), titles(list))
        Home.row(list, 0).itemView.performClick()
        assertEquals(listOf("Part One", "Part Two"), titles(list))
        // After the collapse, row 1 is Part Two; expanding it gives Part One, Part Two, Chapter 5,
        // Chapter 6, so index 3 is Chapter 6.
        Home.row(list, 1).itemView.performClick()
        assertEquals("Chapter 6", titles(list)[3])
        // Choosing a chapter closes the dialog and scrolls the page, and the wait below needs a
        // scroll offset greater than zero.
        Home.row(list, 3).itemView.performClick()
        assertFalse(toc.isShowing)
        val at = shown { page.scrollY.takeIf { it > 0 } }
        val sections = (page.getChildAt(0) as ViewGroup).all(TextView::class.java)
        // The section is the last text view whose top is at or above the scroll offset; with one
        // view per chapter, a jump to Chapter 6 gives index 5 and a bookmark beginning "Chapter 6.
        // ".
        val section = sections.indexOfLast { it.top <= at }

        add.performClick()
        // The bookmark is added at the chapter, and the page then goes back to the top, so opening
        // the bookmark has to move it again.
        page.scrollTo(0, 0)
        bookmarks.performClick()
        val started = shadowOf(reader).nextStartedActivityForResult
        var marks = Robolectric.buildActivity(BookmarksActivity::class.java, started.intent).setup().visible().get()
        var rows = shown { marks.findViewById<ListView>(FR.id.bookmarks_this_book).takeIf { it.childCount == 1 } }
        assertTrue((rows.getChildAt(0) as TextView).text.startsWith("Chapter ${section + 1}. "))
        rows.performItemClick(rows.getChildAt(0), 0, 0)
        assertTrue(marks.isFinishing)
        // The bookmark list's result is handed back by hand, and the page must then scroll to the
        // top of the marked section.
        shadowOf(reader).receiveResult(started.intent, shadowOf(marks).resultCode, shadowOf(marks).resultIntent)
        assertEquals(sections[section].top, shown { page.scrollY.takeIf { it > 0 } })

        // A second bookmark list is built from the same intent to reach the delete path.
        marks = Robolectric.buildActivity(BookmarksActivity::class.java, started.intent).setup().visible().get()
        rows = shown { marks.findViewById<ListView>(FR.id.bookmarks_this_book).takeIf { it.childCount == 1 } }
        assertTrue(rows.showContextMenuForChild(rows.getChildAt(0)))
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        val header = (menu.window!!.decorView as ViewGroup).all(TextView::class.java).map { it.text.toString() }
        assertEquals(listOf("Bookmarks", "Cancel"), header.take(2))
        val items = menu.listView
        assertEquals(listOf("Open", "Edit", "Delete"), (0 until items.adapter.count).map { (items.adapter.getItem(it) as MenuItem).title.toString() })
        // Index 2 is "Delete"; the list empties, and Bookmark.bookmarks for the file confirms the
        // bookmark is gone from storage as well.
        items.performItemClick(null, 2, 2)
        assertEquals(0, rows.adapter.count)
        assertTrue(Bookmark.bookmarks(marks, file.path).isEmpty())
    }
}
