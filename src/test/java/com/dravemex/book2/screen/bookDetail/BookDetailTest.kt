/*
 * Drives the book-detail screen on Robolectric the way a user does. Each test opens home, taps the
 * first tile of the section with view type 100 and then checks the detail list that results: the
 * row contents, the single recorded view, navigation to a genre and to the full description, the
 * share chooser and the report flow through FeedbackActivity. Rows fill from asynchronous server
 * calls, so each check waits in AppHost.await until its condition holds. Effects on the server
 * side are read through Backend. Robolectric only records the activities an app starts, so the
 * tests build those activities themselves from the recorded intents.
 */
package com.dravemex.book2.screen.bookDetail

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ListView
import android.widget.EditText
import com.dravemex.book2.report.picker.ReportReasonSheet
import com.dravemex.book2.screen.feedback.FeedbackActivity
import com.dravemex.book2.screen.genre.GenreDetailFragment
import com.dravemex.book2.screen.moreBookDetail.MoreBookDetailFragment
import com.dravemex.book2.screen.starting.DeepLinkActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dravemex.book2.AppHost
import com.dravemex.book2.api.BookApi
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.repository.model.HomeItem
import com.dravemex.book2.screen.bookDetail.holder.DetailViewType
import com.dravemex.book2.screen.main.MainActivity
import com.dravemex.book2.screen.main.discovery.Home
import com.google.android.material.chip.ChipGroup
import com.openfreebooks.audiobooks.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BookDetailTest {
    @Before
    fun start() {
        // Runs before every test, so each one starts with a fresh app host and backend.
        AppHost.start()
        AppHost.backend()
    }

    /** Taps the first book of the home page's "New releases" grid, as a user does, and returns its detail list. */
    private fun openNewest(main: MainActivity): RecyclerView {
        // indexOfFirst gives -1 when no section has view type 100, and the row lookup after it
        // then fails instead of tapping the wrong section.
        val grid = Home.sections(main)!!.indexOfFirst { (it as? HomeItem)?.viewType == 100 }
        val books = Home.row(main.findViewById(R.id.rvDiscovery), grid).itemView.findViewById<RecyclerView>(R.id.list)
        Home.row(books, 0).itemView.findViewById<View>(R.id.layout_container).performClick()
        return Home.screen<BookDetailFragment>(main).requireView().findViewById(R.id.recycler_view)
    }

    /**
     * Finds the first adapter position whose view type matches; first throws if none exists yet,
     * so callers wait for the row before they read it.
     */
    private fun row(list: RecyclerView, type: Int): View =
        Home.row(list, (0 until list.adapter!!.itemCount).first { list.adapter!!.getItemViewType(it) == type }).itemView

    /** J26: a book tile opens the detail with its rows filled from the server; the view is recorded once per run. */
    @Test
    fun bookTileOpensTheDetailRows() {
        val main = Home.open()
        SessionManager.getInstance().viewedBookIds.clear() // a new run remembers no views yet
        // The count is read before the detail opens, so the checks compare against it and stay
        // correct no matter how many views earlier tests recorded.
        val views = Backend.views("b1")
        val list = openNewest(main)
        // The top-reviews row exists only after the server data arrives, so the test waits for the
        // row first and then for at least two reviews in it.
        AppHost.await { (0 until list.adapter!!.itemCount).any { list.adapter!!.getItemViewType(it) == DetailViewType.typeTopReviews } }
        AppHost.await { row(list, DetailViewType.typeTopReviews).findViewById<RecyclerView>(R.id.recycler_view_review).adapter?.itemCount ?: 0 >= 2 }
        assertEquals("The Lantern Keeper", row(list, DetailViewType.typeHeader).findViewById<TextView>(R.id.text_title).text)
        val brief = row(list, DetailViewType.typeBrief)
        assertEquals("2 chapters", brief.findViewById<TextView>(R.id.tvNumChaps).text)
        assertEquals(listOf("Fiction", "Mystery"), brief.findViewById<ChipGroup>(R.id.cgGenres).let { g -> (0 until g.childCount).map { (g.getChildAt(it) as TextView).text } })
        assertTrue(row(list, DetailViewType.typeIntro).findViewById<TextView>(R.id.tvDescription).text.startsWith("A keeper of an island"))
        // The expected text comes from the API's own rating, formatted to one decimal place, so a
        // rating of 4.25 must show as "4.3".
        val rating = runBlocking { BookApi().getBookDetail("b1") }.data!!.rating!!.value
        assertEquals(String.format("%.1f", rating), row(list, DetailViewType.typeRating).findViewById<TextView>(R.id.text_view_rating).text)
        AppHost.await { row(list, DetailViewType.typeAuthorBooks).findViewById<RecyclerView>(R.id.more_by_author_books).adapter?.itemCount == 1 }
        AppHost.await { row(list, DetailViewType.typeSimilar).findViewById<RecyclerView>(R.id.more_by_author_books).adapter?.itemCount ?: 0 > 0 }
        // Opening the detail must record exactly one view for b1.
        assertEquals(views + 1, Backend.views("b1"))

        main.onBackPressedDispatcher.onBackPressed()
        // The test returns to the main fragment before reopening, so the second detail is a fresh
        // fragment.
        AppHost.await { Home.top(main) is com.dravemex.book2.screen.main.main.MainFragment }
        val again = openNewest(main)
        // the second detail has run its calls (its teaser reviews are in) and recorded no second view
        AppHost.await { (0 until again.adapter!!.itemCount).any { again.adapter!!.getItemViewType(it) == DetailViewType.typeTopReviews } }
        assertEquals(views + 1, Backend.views("b1"))
        // J22 from the detail: a genre chip opens that genre's books
        (row(again, DetailViewType.typeBrief).findViewById<ChipGroup>(R.id.cgGenres).getChildAt(1)).performClick()
        assertEquals("Mystery", Home.screen<GenreDetailFragment>(main).requireView().findViewById<TextView>(R.id.textViewTitle).text)
    }

    /** J26: the read button shows for a book with an ebook only: The Lantern Keeper has one, Salt and Cinder (more by its author) none. */
    @Test
    fun readButtonShowsOnlyForABookWithAnEbook() {
        val main = Home.open()
        val list = openNewest(main)
        // The wait yields the author list itself once it holds exactly one book, so the tap below
        // has a row to hit.
        val more = AppHost.await { row(list, DetailViewType.typeAuthorBooks).findViewById<RecyclerView>(R.id.more_by_author_books).takeIf { it.adapter?.itemCount == 1 } }
        assertEquals(View.VISIBLE, row(list, DetailViewType.typePlay).findViewById<View>(R.id.view_read_button).visibility)
        Home.row(more, 0).itemView.findViewById<View>(R.id.rlContainer).performClick()
        // takeIf rejects the first detail's list, so the wait goes on until the new detail
        // fragment for the author's book is on top.
        val other = AppHost.await { (Home.top(main) as? BookDetailFragment)?.view?.findViewById<RecyclerView>(R.id.recycler_view)?.takeIf { it != list } }
        AppHost.await { row(other, DetailViewType.typeHeader).findViewById<TextView>(R.id.text_title).text == "Salt and Cinder" }
        assertEquals(View.GONE, row(other, DetailViewType.typePlay).findViewById<View>(R.id.view_read_button).visibility)
    }

    /** J27: a tap on the introduction opens the full description. */
    @Test
    fun introOpensTheFullDescription() {
        val main = Home.open()
        val list = openNewest(main)
        AppHost.await { row(list, DetailViewType.typeIntro).findViewById<TextView>(R.id.tvDescription).text.isNotEmpty() }
        row(list, DetailViewType.typeIntro).findViewById<View>(R.id.tvDescription).performClick()
        val page = Home.screen<MoreBookDetailFragment>(main).requireView()
        assertEquals("The Lantern Keeper", page.findViewById<TextView>(R.id.text_view_title).text)
        assertTrue(page.findViewById<TextView>(R.id.text_view_description).text.endsWith("written in her own hand."))
    }

    /** J28: share from the ⋮ menu: a link to the book on Remote Config's link prefix, which opens in the app. */
    @Test
    fun shareOffersALinkToTheBook() {
        val main = Home.open()
        val detail = openNewest(main).let { Home.screen<BookDetailFragment>(main) }
        AppHost.await { row(detail.requireView().findViewById(R.id.recycler_view), DetailViewType.typeHeader).findViewById<TextView>(R.id.text_title).text.isNotEmpty() }
        menu(detail, R.id.share)
        // The share arrives as an ACTION_CHOOSER wrapping the actual send intent, and the shared
        // text comes from that inner intent.
        val chooser = AppHost.await { shadowOf(main).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The link follows ": " in the shared text, and its "link" query parameter must name the
        // item b1.
        val link = Uri.parse(text.substringAfter(": "))
        assertEquals("https://app.library.example/?item_id=b1", link.getQueryParameter("link"))
        // Resolving with CATEGORY_BROWSABLE checks that the manifest routes this link to
        // DeepLinkActivity.
        val opens = main.packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE), 0)
        assertEquals(DeepLinkActivity::class.java.name, opens!!.activityInfo.name)
    }

    /** J29: report issues from the ⋮ menu: the chosen type and the text reach the server with the book id. */
    @Test
    fun reportAProblemWithTheBook() {
        val main = Home.open()
        val detail = openNewest(main).let { Home.screen<BookDetailFragment>(main) }
        AppHost.await { row(detail.requireView().findViewById(R.id.recycler_view), DetailViewType.typeHeader).findViewById<TextView>(R.id.text_title).text.isNotEmpty() }
        menu(detail, R.id.report_issues)
        // FeedbackActivity is built from the intent the detail started, carrying the book the
        // detail passed to it.
        val report = Robolectric.buildActivity(FeedbackActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("The Lantern Keeper", report.findViewById<TextView>(R.id.text_view_book_title).text)
        report.findViewById<View>(R.id.layout_select_type).performClick()
        // Idling the main looper lets the sheet's fragment transaction commit before the sheet is
        // looked up.
        ShadowLooper.idleMainLooper()
        val sheet = report.supportFragmentManager.fragments.filterIsInstance<ReportReasonSheet>().single().requireView()
        // Child 1 of the options is chosen, and the label it sets must read "Spam".
        val spam = sheet.findViewById<ViewGroup>(R.id.layoutOptions).getChildAt(1)
        spam.findViewById<View>(R.id.layoutItem).performClick()
        assertEquals("Spam", report.findViewById<TextView>(R.id.text_view_issue_type).text)
        report.findViewById<EditText>(R.id.edit_text_content).setText("Chapter 2 is silent")
        report.findViewById<View>(R.id.view_button_post).performClick()
        AppHost.await { report.findViewById<View>(R.id.layout_done).isShown }
        val sent = Backend.feedback().last()
        // type is read as a Number and made an Int, so it equals 2 whichever numeric class the
        // server stored, while description and book id are compared together with it.
        assertEquals(listOf("Chapter 2 is silent", 2, "b1"), listOf(sent["description"], (sent["type"] as Number).toInt(), sent["book_id"]))
    }

    /** Taps ⋮ and then the item in the popup's list, as the user does. */
    private fun menu(detail: BookDetailFragment, item: Int) {
        // The ⋮ tap opens a popup, and idling the looper lets it show before its content is read.
        detail.requireView().findViewById<View>(R.id.image_view_more_book_options).performClick()
        ShadowLooper.idleMainLooper()
        val content = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        // The popup's content is either the ListView itself or a group whose first child is the
        // ListView.
        val list = content as? ListView ?: (content as ViewGroup).getChildAt(0) as ListView
        // The position is found by item id, not by index, so the order of the menu items does not
        // matter.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == item }
        list.performItemClick(null, position, 0)
        ShadowLooper.idleMainLooper()
    }
}
