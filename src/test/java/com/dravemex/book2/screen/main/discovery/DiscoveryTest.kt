/*
 * Robolectric tests of the discover home tab against the test backend. They cover
 * cached-then-server sections, the quote's share and copy, the genre list and genre screen, a
 * refreshed rating and the leaderboard. Screens are opened and rows laid out through Home, and
 * sections are told apart by the HomeItem viewType the adapter holds. The backend's private static
 * current instance is reached by reflection, either to hold its lock while cached rows are
 * inspected or to edit its genre list in place. The local database persists between tests, so the
 * first test guards against leftover work.
 */
package com.dravemex.book2.screen.main.discovery

import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.dravemex.book2.AppHost
import com.dravemex.book2.account.Account
import com.dravemex.book2.api.BookApi
import com.dravemex.book2.repository.db.DataCacheRepository
import com.dravemex.book2.repository.model.Genre
import com.dravemex.book2.repository.model.HomeItem
import com.dravemex.book2.repository.model.Quote
import com.dravemex.book2.common.view.ads.AdmobNativeAdView
import com.openfreebooks.audiobooks.R
import android.content.ClipboardManager
import android.content.Intent
import android.widget.TextView
import com.dravemex.book2.booklist.BaseBookAdapter
import com.dravemex.book2.repository.model.Book
import com.dravemex.book2.screen.bookListened.BookListenedFragment
import com.dravemex.book2.screen.genre.GenreDetailFragment
import com.dravemex.book2.screen.genre.list.GenreListFragment
import com.dravemex.book2.screen.leaderBoard.ListenerLeaderBoardFragment
import com.dravemex.book2.screen.main.MainActivity
import com.dravemex.book2.screen.main.main.MainFragment
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    @Before
    fun start() {
        AppHost.start()
        AppHost.backend()
    }

    /** J19: the cached rows show first, then the homepage call's sections with their holders; a pull refreshes them. */
    @Test
    fun homeShowsCachedThenServerSectionsAndRefreshes() {
        // the database outlives a test: an earlier test's homepage call lands before the cache is seeded
        Thread.sleep(300)
        // Running queued main-thread work first lets anything left by an earlier test finish
        // before the cache is seeded.
        ShadowLooper.idleMainLooper()
        // The server's genres, used both to build the cached row and as the count the refreshed
        // row must show.
        val genres = runBlocking { BookApi().getGenres().data!! }
        runBlocking {
            // Two cached rows: a quote row of type 0 and a genres row of type 1 holding the
            // server's genres plus one extra, so the cached row has exactly one genre more than
            // today's.
            DataCacheRepository.getInstance().setHomepageData(
                listOf(HomeItem("cached", "Yesterday's quote", 0, null, null, Quote("Cached words", "Someone", "")),
                    HomeItem("genres", "Genres", 1, null, genres + Genre("old", "Drama", "none"), null))
            )
        }
        // a slow server: it answers only once the test lets go of it, so the cached rows are seen first
        lateinit var yesterday: RecyclerView.ViewHolder
        // Inside the lock the activity is launched, the seeded "cached" row is awaited, and the
        // type-1 holder is captured while it still shows cached genres. The block's value is the
        // activity.
        val main = synchronized(server()) {
            val main = Home.launch()
            AppHost.await { Home.sections(main)?.any { (it as? HomeItem)?.itemId == "cached" } }
            yesterday = rowOf(main, 1) // the user sees yesterday's genres
            main
        }
        // Once the lock is released, a type-400 section in the adapter marks the server's sections
        // as shown.
        AppHost.await { Home.sections(main)?.any { (it as? HomeItem)?.viewType == 400 } }
        val items = Home.sections(main)!!
        // A HomeItem maps to its viewType and any other entry maps to itself, so every position
        // compares directly with a plain number.
        val types = items.map { (it as? HomeItem)?.viewType ?: it }
        // Fixed layout: 1005 first and 1004 at positions 3 and 7, with each of 0, 1, 100, 200, 300
        // and 400 present somewhere.
        assertEquals(1005, types[0])
        assertEquals(1004, types[3])
        assertEquals(1004, types[7])
        assertTrue(types.containsAll(listOf(0, 1, 100, 200, 300, 400)))
        val list = main.findViewById<RecyclerView>(R.id.rvDiscovery)
        // the row that showed yesterday's genres, reused for today's (one fewer), shows today's
        list.adapter!!.bindViewHolder(yesterday, types.indexOf(1))
        assertEquals(genres.size, yesterday.itemView.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount)
        // Each position is scrolled to and laid out, its holder's type must match the adapter's
        // item, and every type-1004 row must keep its native ad container GONE.
        for (i in items.indices) {
            val row = Home.row(list, i)
            assertEquals(types[i], row.itemViewType)
            if (types[i] == 1004) assertEquals(View.GONE, row.itemView.findViewById<AdmobNativeAdView>(R.id.admob_native_ad_view_container).visibility)
        }
        // a genre row recycled for another genre (Fiction's books include Poetry's one) shows that genre's books
        val genre = { name: String -> items.indexOfFirst { (it as? HomeItem)?.valueMore == name } }
        // Fiction's holder is rebound at Poetry's position. Its inner list must then count
        // Poetry's books, not the larger Fiction list it showed before.
        val recycled = Home.row(list, genre("Fiction"))
        list.adapter!!.bindViewHolder(recycled, genre("Poetry"))
        assertEquals((items[genre("Poetry")] as HomeItem).books!!.size, recycled.itemView.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount)
        // the user pulls the list down: the homepage is asked again and the cache row rewritten
        runBlocking { DataCacheRepository.getInstance().setHomepageData(emptyList()) }
        Home.pull(main.findViewById(R.id.swipeRefresh))
        AppHost.await { runBlocking { DataCacheRepository.getInstance().getHomepageData() }.size > 5 }
        // The spinner must also stop, which shows the refresh completed rather than only starting.
        AppHost.await { !main.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing }
    }

    /** J20: a tap on the quote opens the share sheet, a long press copies it. */
    @Test
    fun quoteIsSharedOnTapAndCopiedOnLongPress() {
        val main = Home.open()
        // The quote row is the first section of type 0.
        val quote = rowOf(main, 0).itemView
        quote.performClick()
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share sheet wraps the send intent; its text holds the quote with a "\n~ by "
        // separator before the author.
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("\n~ by "))
        quote.performLongClick()
        val clip = main.getSystemService(ClipboardManager::class.java).primaryClip!!
        // A long press must put exactly the shared text on the clipboard and show the copy_success
        // toast.
        assertEquals(text, clip.getItemAt(0).text.toString())
        assertEquals(main.getString(R.string.copy_success), ShadowToast.getTextOfLatestToast())
    }

    /** J21 and J22: the genre section's "more" opens all genres; a genre there opens its books. */
    @Test
    fun genreMoreOpensAllGenresThenOneGenresBooks() {
        val main = Home.open()
        // The "more" link of the type-1 genres row opens the full genre list.
        rowOf(main, 1).itemView.findViewById<View>(R.id.view_more).performClick()
        val all = Home.screen<GenreListFragment>(main).requireView().findViewById<RecyclerView>(R.id.rvGenreList)
        AppHost.await { all.adapter!!.itemCount == 5 }
        // the server drops a genre, then answers none: a pull shows the four, the next keeps them and stops spinning
        val swipe = Home.screen<GenreListFragment>(main).requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // The server's own genre list, read by reflection and changed in place. all5 keeps a copy
        // so finally restores all five whether or not the assertions pass.
        @Suppress("UNCHECKED_CAST") val genres = server().javaClass.getDeclaredField("genres").apply { isAccessible = true }.get(server()) as MutableList<Any>
        val all5 = genres.toList()
        try {
            genres.removeAt(4)
            Home.pull(swipe)
            AppHost.await { all.adapter!!.itemCount == 4 }
            // An empty answer must leave the four shown genres in place and still end the refresh.
            genres.clear()
            Home.pull(swipe)
            AppHost.await { !swipe.isRefreshing }
            assertEquals(4, all.adapter!!.itemCount)
        } finally {
            genres.clear()
            genres.addAll(all5)
        }
        // The third genre in the full list opens its genre screen.
        Home.row(all, 2).itemView.performClick()
        val genre = Home.screen<GenreDetailFragment>(main).requireView()
        assertEquals("Science Fiction", genre.findViewById<TextView>(R.id.textViewTitle).text)
        val books = genre.findViewById<RecyclerView>(R.id.recyclerView)
        val shown = AppHost.await { (books.adapter as BaseBookAdapter).items.takeIf { it.isNotEmpty() } }
        // Non-Book entries compare as themselves, so this expects two titles with a 1004 entry
        // between them.
        assertEquals(listOf("Orbit of Small Things", 1004, "The Quiet Meridian"), shown.map { (it as? Book)?.title ?: it })
    }

    /** Fault: a pulled genre list kept each book's old row, so a new rating never showed. */
    @Test
    fun aPulledGenreListShowsTheNewRating() {
        val main = Home.open()
        // The third tile of the home genres row opens that genre's screen.
        Home.row(rowOf(main, 1).itemView.findViewById(R.id.list), 2).itemView.performClick()
        val genre = Home.screen<GenreDetailFragment>(main).requireView()
        // Reads the rating-count text of the first book row, laying that row out again on every
        // call.
        val count = { Home.row(genre.findViewById(R.id.recyclerView), 0).itemView.findViewById<TextView>(R.id.text_view_rate_count).text.toString() }
        // Waiting for non-empty text means the row is bound to a loaded book.
        assertEquals("1 rating", AppHost.await { count().takeIf { it.isNotEmpty() } })
        // another listener rates the book meanwhile
        Account.signedIn(Account.newAccount())
        // A second account reviews b3 directly on the backend. The screen can only learn of it
        // through the pull, and the count goes from one to two ratings.
        runBlocking { BookApi().reviewBook(null, "b3", 5f, "Loved the drone.") }
        Home.pull(genre.findViewById(R.id.swipeRefresh))
        AppHost.await { !genre.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing }
        assertEquals("2 ratings", count())
    }

    /** J22 from home: a genre tile, and a genre row's "more", open that genre's books. */
    @Test
    fun genreTileAndSectionMoreOpenTheGenre() {
        val main = Home.open()
        val tiles = rowOf(main, 1).itemView.findViewById<RecyclerView>(R.id.list)
        // The fourth tile of the home genres row belongs to History.
        Home.row(tiles, 3).itemView.performClick()
        assertEquals("History", Home.screen<GenreDetailFragment>(main).requireView().findViewById<TextView>(R.id.textViewTitle).text)
        main.onBackPressedDispatcher.onBackPressed()
        // Back must return the root navigation to MainFragment before the home list is used again.
        AppHost.await { Home.top(main) is MainFragment }
        val poetry = Home.sections(main)!!.indexOfFirst { (it as? HomeItem)?.valueMore == "Poetry" }
        Home.row(main.findViewById(R.id.rvDiscovery), poetry).itemView.findViewById<View>(R.id.view_more).performClick()
        assertEquals("Poetry", Home.screen<GenreDetailFragment>(main).requireView().findViewById<TextView>(R.id.textViewTitle).text)
    }

    /** J24 and J25: the top-listener section opens the leaderboard; a listener there opens the books they listened to. */
    @Test
    fun leaderboardThenTheBooksOneListenerListenedTo() {
        val main = Home.open()
        // Tapping the title of the type-400 section opens the leaderboard.
        rowOf(main, 400).itemView.findViewById<View>(R.id.text_title).performClick()
        val board = Home.screen<ListenerLeaderBoardFragment>(main).requireView()
        assertEquals("Top listeners", board.findViewById<TextView>(R.id.tv_title).text)
        val ranks = board.findViewById<RecyclerView>(R.id.recycler_view)
        AppHost.await { (ranks.adapter as BaseBookAdapter).items.isNotEmpty() }
        val first = Home.row(ranks, 0).itemView
        assertEquals("1.", first.findViewById<TextView>(R.id.tv_top_number).text)
        // The first listener's name is kept to check that the listened-books screen shows the same
        // user.
        val name = first.findViewById<TextView>(R.id.tv_name).text
        first.performClick()
        val listened = Home.screen<BookListenedFragment>(main).requireView()
        assertEquals(name, listened.findViewById<TextView>(R.id.text_user_name).text)
        val books = listened.findViewById<RecyclerView>(R.id.recycler_view_books)
        val shown = AppHost.await { (books.adapter as BaseBookAdapter).items.takeIf { it.isNotEmpty() } }
        assertTrue(shown[0] is Book)
    }

    /**
     * The static field current of BackendServer, read by reflection, hence get(null). It serves as
     * the lock in the first test and as the owner of the genres field.
     */
    private fun server() = BackendServer::class.java.getDeclaredField("current").apply { isAccessible = true }.get(null)

    /**
     * The first section with the given viewType. When none exists, the index is -1 and Home.row
     * never finds a holder for it.
     */
    private fun rowOf(main: MainActivity, type: Int): RecyclerView.ViewHolder =
        Home.row(main.findViewById(R.id.rvDiscovery), Home.sections(main)!!.indexOfFirst { (it as? HomeItem)?.viewType == type })
}
