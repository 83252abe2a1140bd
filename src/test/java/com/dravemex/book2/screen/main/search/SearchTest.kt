/*
 * Drives the search tab under Robolectric: a keyword is submitted, a result is opened and left
 * with back, a search that matches nothing shows the empty layout, and reopening the tab lists the
 * earlier keywords so that a tap searches again. The second test pins the recent-keyword rules
 * that the first relies on when it expects "lantern" in row 1.
 */
package com.dravemex.book2.screen.main.search

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.findFragment
import androidx.recyclerview.widget.RecyclerView
import com.dravemex.book2.AppHost
import com.dravemex.book2.booklist.BaseBookAdapter
import com.dravemex.book2.repository.db.DataCacheRepository
import com.dravemex.book2.repository.model.Book
import com.dravemex.book2.screen.bookDetail.BookDetailFragment
import com.dravemex.book2.screen.main.MainActivity
import com.dravemex.book2.screen.main.main.MainFragment
import com.dravemex.book2.screen.main.discovery.Home
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.openfreebooks.audiobooks.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @Before
    fun start() {
        AppHost.start()
        AppHost.backend()
    }

    /**
     * Opens the main screen, taps the search item and passes a lookup of the search box to
     * AppHost.await, so callers can use edit_text_search at once.
     */
    private fun searchTab(): MainActivity {
        val main = Home.open()
        main.findViewById<View>(R.id.main_navigation_search).performClick()
        AppHost.await { main.findViewById<EditText>(R.id.edit_text_search) }
        return main
    }

    /**
     * Callers test each item with as? Book rather than a plain cast, since a row of this adapter
     * need not be a Book.
     */
    private fun results(main: MainActivity) = (main.findViewById<RecyclerView>(R.id.list_books).adapter as BaseBookAdapter).items

    /** J23: a search shows results or a not-found text; on the next run the recent keywords are listed, and a tap searches again. */
    @Test
    fun searchThenSearchARecentKeywordAgain() {
        var main = searchTab()
        var box = main.findViewById<EditText>(R.id.edit_text_search)
        box.setText("lantern")
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // indexOfFirst gives -1 while the title is missing, and takeIf turns that into null; the
        // index found here is checked again after back.
        val found = AppHost.await { results(main).indexOfFirst { (it as? Book)?.title == "The Lantern Keeper" }.takeIf { it >= 0 } }
        // a result opens its detail; back shows the search tab again, with its results
        Home.row(main.findViewById(R.id.list_books), found).itemView.performClick()
        Home.screen<BookDetailFragment>(main)
        main.onBackPressedDispatcher.onBackPressed()
        AppHost.await { Home.top(main) is MainFragment }
        assertEquals(R.id.main_navigation_search, main.findViewById<BottomNavigationView>(R.id.main_tab_navigation).selectedItemId)
        // ?.let and getOrNull give null while the list or that row is not there yet, so only a
        // loaded row is compared.
        assertEquals("The Lantern Keeper", (AppHost.await { main.findViewById<RecyclerView>(R.id.list_books)?.let { results(main).getOrNull(found) } } as Book).title)
        box = main.findViewById(R.id.edit_text_search)
        box.setText("no such words")
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // isShown needs layout_empty and all its ancestors to be visible, so an empty layout
        // inside a hidden parent does not count.
        val none = AppHost.await { main.findViewById<View>(R.id.layout_empty).takeIf { it.isShown } }
        assertEquals("No results for \"no such words\"", none.findViewById<TextView>(R.id.text_no_search_result).text)

        main = searchTab()
        val recent = main.findViewById<RecyclerView>(R.id.recent_list)
        // After "lantern" and then "no such words", newest first puts the later keyword in row 0
        // and "lantern" in row 1, hence the wait for at least two rows.
        AppHost.await { recent.adapter!!.itemCount >= 2 }
        val first = Home.row(recent, 1).itemView as TextView
        assertEquals("lantern", first.text)
        first.performClick()
        AppHost.await { results(main).any { (it as? Book)?.title == "The Lantern Keeper" } }
        assertEquals("lantern", main.findViewById<EditText>(R.id.edit_text_search).text.toString())
        // the recent-keywords screen was taken out, not only its views
        assertNull(main.findViewById<View>(R.id.list_books).findFragment<SearchFragment>().childFragmentManager.findFragmentByTag("search_recent"))
    }

    /** The recent keywords: newest first, a repeat moves to the front, five kept, blanks ignored. */
    @Test
    fun recentKeywordsKeepTheFiveNewest() {
        val cache = DataCacheRepository.getInstance()
        val recent = runBlocking {
            // Six keywords overflow the five kept, so "a" drops out: f, e, d, c, b.
            listOf("a", "b", "c", "d", "e", "f").forEach { cache.setSearchRecently(it) }
            // Trimmed to "d", which is already listed, it moves to the front rather than
            // repeating: d, f, e, c, b.
            cache.setSearchRecently(" d ")
            assertEquals(-1L, cache.setSearchRecently("  "))
            cache.getSearchRecently()
        }
        assertEquals(listOf("d", "f", "e", "c", "b"), recent)
    }
}
