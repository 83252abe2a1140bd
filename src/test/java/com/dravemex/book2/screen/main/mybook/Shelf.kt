/*
 * Helpers for the library tests. start resets the app to a fresh install with the backend running,
 * no user, onboarding done and an empty database. book and kept put backend books into local
 * storage as a past session would. library, find and grid reach the My Books screen. openFromHome,
 * detail and detailView walk from the home grid to a book's detail screen, laying rows out through
 * Home.row.
 */
package com.dravemex.book2.screen.main.mybook

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.dravemex.book2.AppHost
import com.dravemex.book2.api.BookApi
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.repository.db.AppDatabase
import com.dravemex.book2.repository.db.AppRepo
import com.dravemex.book2.repository.model.Book
import com.dravemex.book2.repository.model.HomeItem
import com.dravemex.book2.screen.main.discovery.Home
import com.dravemex.book2.screen.bookDetail.BookDetailFragment
import com.dravemex.book2.screen.bookDetail.BookDetailViewModel
import com.dravemex.book2.screen.main.MainActivity
import com.dravemex.book2.screen.main.discovery.adapter.DiscoveryAdapter
import com.openfreebooks.audiobooks.R
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import kotlin.concurrent.thread

/** The library tests' way in: a fresh install after onboarding, the backend's books, the screens a user taps through. */
object Shelf {
    fun start() {
        AppHost.start()
        AppHost.backend()
        SessionManager.saveUser(null)
        SessionManager.markOnboardingDone()
        // a fresh install: the database (one per test JVM) starts empty; Room refuses the main thread
        thread { AppDatabase.getDatabase()!!.clearAllTables() }.join()
    }

    fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** The backend's book as the detail screen gets it. */
    fun book(id: String): Book = runBlocking { BookApi().getBookDetail(id).data!! }

    /** A book an earlier session kept (as AppRepo.bookmarkBook stores it). */
    fun kept(book: Book): Book = book.also { runBlocking { AppRepo.bookmarkBook(it, -1, -1) } }

    /** The Library tab tapped; the My Books screen. */
    fun library(main: MainActivity): MyBooksFragment {
        // The tab view is awaited before the tap; then any resumed MyBooksFragment anywhere in the
        // fragment tree counts.
        AppHost.await { main.findViewById<View>(R.id.main_navigation_library) }.performClick()
        return AppHost.await { find<MyBooksFragment>(main.supportFragmentManager)?.takeIf { it.isResumed } }
    }

    /**
     * The first fragment of type F in all's order, or null.
     */
    inline fun <reified F : Fragment> find(fm: FragmentManager): F? = all(fm).firstNotNullOfOrNull { it as? F }

    /**
     * Depth-first: each fragment is followed by every fragment nested in its child manager.
     */
    fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }

    /**
     * Fails if the fragment has no view yet.
     */
    fun grid(f: MyBooksFragment): RecyclerView = f.requireView().findViewById(R.id.recycler_view)

    /** The row of [list] whose title reads [title]. */
    fun rowTitled(list: RecyclerView, title: String): RecyclerView.ViewHolder = AppHost.await {
        (0 until (list.adapter?.itemCount ?: 0)).map { Home.row(list, it) }
            .firstOrNull { it.itemView.findViewById<TextView>(R.id.text_view_title)?.text == title }
    }

    /** Home's "New releases" grid, the book titled [title] tapped: its detail screen. */
    fun openFromHome(main: MainActivity, title: String): BookDetailFragment {
        // The home list is awaited first, since the activity may not have inflated it yet.
        val home = AppHost.await { main.findViewById<RecyclerView>(R.id.rvDiscovery) }
        // takeIf turns a missing section's -1 into null, so the wait continues until a type-100
        // section arrives.
        val at = AppHost.await {
            (home.adapter as? DiscoveryAdapter)?.items?.indexOfFirst { (it as? HomeItem)?.viewType == 100 }?.takeIf { it >= 0 }
        }
        // The inner grid inside that section's row.
        val grid = Home.row(home, at).itemView.findViewById<RecyclerView>(R.id.list)
        rowTitled(grid, title).itemView.findViewById<View>(R.id.layout_container).performClick()
        // The detail screen counts only once its ViewModel holds the book with this title, not
        // merely when the fragment is on top.
        return AppHost.await { (Home.top(main) as? BookDetailFragment)?.takeIf { detail(it)?.title == title } }
    }

    /** The book the detail screen shows. */
    fun detail(f: BookDetailFragment): Book? = ViewModelProvider(f)[BookDetailViewModel::class.java].bookData.value

    /** The detail screen's view [id] once it shows (the book loaded), laid out as on a phone, for a tap. */
    fun detailView(f: BookDetailFragment, id: Int): View {
        // The detail screen is itself a list, so the view is searched row by row.
        val list = f.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Each poll lays out every row and takes the first holding id. It retries until that view
        // is visible, which happens once the book has loaded.
        return AppHost.await {
            (0 until list.adapter!!.itemCount).firstNotNullOfOrNull { Home.row(list, it).itemView.findViewById<View>(id) }
                ?.takeIf { it.visibility == View.VISIBLE }
        }
    }
}
