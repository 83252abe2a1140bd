/*
 * Robolectric tests of the My Books library tab. They cover a chapter download that keeps a book
 * locally and on the server, the empty placeholder against the two-column grid, and deleting
 * selected books with their chapter files. Each test starts from Shelf.start's empty database,
 * adds books through AppRepo or by tapping through the app, and checks the grid and the
 * repositories. The grid always holds one entry beyond the books. In the filled cases here it sits
 * at position 1, so one book gives 2 items and three books give 4.
 */
package com.dravemex.book2.screen.main.mybook

import com.dravemex.book2.screen.main.discovery.Home
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import com.dravemex.book2.AppHost
import com.dravemex.book2.api.BookApi
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.playlist.PlaylistBottomSheetFragment
import com.dravemex.book2.repository.db.AudioRepo
import com.dravemex.book2.repository.db.BookRepo
import com.dravemex.book2.screen.bookDetail.BookDetailFragment
import com.dravemex.book2.util.DeviceHelper
import com.openfreebooks.audiobooks.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MyBooksTest {
    @Before
    fun start() = Shelf.start()

    /**
     * Reads the row's title text, including the placeholder row's.
     */
    private fun title(row: androidx.recyclerview.widget.RecyclerView.ViewHolder) =
        row.itemView.findViewById<TextView>(R.id.text_view_title).text.toString()

    /** J36: a chapter downloaded from a book's playlist keeps the book in My Books, and the bookmark reaches the server. */
    @Test
    fun downloadingAChapterKeepsTheBookLocallyAndOnTheServer() {
        val api = BookApi()
        // nanoTime makes the address new on every run, so the signup never meets an existing
        // account.
        val email = "shelf${System.nanoTime()}@example.com"
        runBlocking { api.signup(null, "Shelf Reader", email, "secret1", null) }
        // The login's user is saved so the app runs signed in as this account.
        SessionManager.saveUser(runBlocking { api.login(email, "secret1", "") }.data)
        val main = Shelf.main()
        val detail = Shelf.openFromHome(main, "Rivers of the Old Road")
        Shelf.detailView(detail, R.id.view_contents).performClick()
        val sheet = AppHost.await { Shelf.find<PlaylistBottomSheetFragment>(main.supportFragmentManager)?.view }
        val chapters = sheet.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view_playlist)
        // The download button of the first chapter in the book's playlist.
        Home.row(chapters, 0).itemView.findViewById<View>(R.id.image_view_download).performClick()

        // Polls the server's first 20 bookmarks until b5, the book just opened, is among them.
        AppHost.await { runBlocking { api.getBookmarked(0, 20) }.data?.any { it.bookId == "b5" } }
        AppHost.await { Shelf.find<PlaylistBottomSheetFragment>(main.supportFragmentManager) }.dismiss()
        main.onBackPressedDispatcher.onBackPressed()
        val grid = Shelf.grid(Shelf.library(main))
        // Two items means the one downloaded book plus the grid's extra entry, with that book
        // first.
        AppHost.await { grid.adapter?.itemCount == 2 && title(Home.row(grid, 0)) == "Rivers of the Old Road" }
    }

    /** J37: an empty shelf shows the placeholder; kept books fill a two-column grid, and a tap opens the book. */
    @Test
    fun myBooksShowsThePlaceholderOrATwoColumnGridAndOpensABook() {
        var shelf = Shelf.library(Shelf.main())
        // An empty shelf still shows 2 items, with the placeholder text at position 0, and the
        // selection icon stays hidden.
        AppHost.await { Shelf.grid(shelf).adapter?.itemCount == 2 }
        assertEquals(shelf.getString(R.string.not_any_book_in_bookmark), title(Home.row(Shelf.grid(shelf), 0)))
        assertEquals(View.GONE, shelf.requireView().findViewById<View>(R.id.image_view_selection).visibility)

        // The books are kept before a new activity is built, so My Books loads all three on
        // opening.
        listOf("b2", "b3", "b5").forEach { Shelf.kept(Shelf.book(it)) }
        val main = Shelf.main()
        shelf = Shelf.library(main)
        val grid = Shelf.grid(shelf)
        AppHost.await { grid.adapter?.itemCount == 4 }
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
        val left = Home.row(grid, 2).itemView
        val right = Home.row(grid, 3).itemView
        // Rows 2 and 3 share a top edge and row 2 sits further left, so they form one line of the
        // two-column grid.
        assertEquals(left.top, right.top)
        assertTrue(left.left < right.left)
        assertEquals(listOf("Salt and Cinder", "Orbit of Small Things", "Rivers of the Old Road"),
            listOf(0, 2, 3).map { title(Home.row(grid, it)) })

        // Row 3, the right-hand cell, is b5.
        right.findViewById<View>(R.id.view_content).performClick()
        val detail = Home.screen<BookDetailFragment>(main)
        assertEquals("b5", AppHost.await { Shelf.detail(detail) }.id)
    }

    /** J38: the selected books go, with their rows and their downloaded chapter files; the others stay. */
    @Test
    fun removingSelectedBooksDropsTheirRowsAndFiles() {
        Shelf.kept(Shelf.book("b2"))
        Shelf.kept(Shelf.book("b3"))
        // A chapter file written into the app's cache directory and recorded as chapter 0 of b3,
        // so its deletion can be observed.
        val file = File(DeviceHelper.getCacheDirectory(RuntimeEnvironment.getApplication()), "b3-ch00.wav").apply { writeText("wav") }
        runBlocking { AudioRepo.getInstance().updateAudioPath("b3", 0, file.path) }

        val shelf = Shelf.library(Shelf.main())
        val grid = Shelf.grid(shelf)
        // Three items are the two kept books plus the extra entry.
        AppHost.await { grid.adapter?.itemCount == 3 }
        // The selection icon turns on selection mode; tapping a book then selects it instead of
        // opening it.
        shelf.requireView().findViewById<View>(R.id.image_view_selection).performClick()
        Shelf.rowTitled(grid, "Orbit of Small Things").itemView.findViewById<View>(R.id.view_content).performClick()
        assertEquals("1", shelf.requireView().findViewById<TextView>(R.id.text_view_selected_count).text.toString())
        shelf.requireView().findViewById<View>(R.id.image_view_delete).performClick()
        // The delete asks for confirmation in an AlertDialog, which is awaited until showing
        // before its positive button is pressed.
        AppHost.await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Only Salt and Cinder and the extra entry remain.
        AppHost.await { grid.adapter?.itemCount == 2 && title(Home.row(grid, 0)) == "Salt and Cinder" }
        assertFalse(file.exists())
        // b3's book row and audio rows are gone from the database, while b2's audio rows are
        // untouched.
        runBlocking {
            assertNull(BookRepo.getInstance().getBookById("b3"))
            assertTrue(AudioRepo.getInstance().getAudiosByBookId("b3").isEmpty())
            assertNotEquals(0, AudioRepo.getInstance().getAudiosByBookId("b2").size)
        }
    }
}
