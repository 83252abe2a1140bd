/*
 * Exercises the caller's own review on a book's detail screen: writing one after signing in,
 * deleting it through its menu, and opening the full list from the teaser. Each test opens the
 * detail through App.fromNotification with an item_id and finds rows by fixed position (5 for the
 * caller's review, 7 for the teaser). Results are checked on screen and again through BookApi, so
 * a screen that only looks right still fails.
 */
package com.dravemex.book2.screen.review

import com.dravemex.book2.account.Account
import com.dravemex.book2.screen.main.discovery.Home
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.RatingBar
import androidx.recyclerview.widget.RecyclerView
import com.dravemex.book2.AppHost
import com.dravemex.book2.api.BookApi
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.screen.bookDetail.BookDetailFragment
import com.dravemex.book2.screen.bookRequest.App
import com.dravemex.book2.screen.main.MainActivity
import com.dravemex.book2.screen.review.adding.AddingReviewActivity
import com.dravemex.book2.screen.review.list.ReviewListActivity
import com.openfreebooks.audiobooks.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReviewTest {
    @Before
    fun start() = App.start()

    private fun detail(main: MainActivity) =
        App.screen<BookDetailFragment>(main).requireView().findViewById<RecyclerView>(R.id.recycler_view)

    /** The detail screen's "my review" row (row 5), once [ready] holds for it. */
    private fun myReviewRow(main: MainActivity, ready: (View) -> Boolean): View =
        AppHost.await { Home.row(detail(main), 5).itemView.takeIf(ready) }

    /** J44: signed out, "Review this book" → login → the row invites a review → stars + text posted → the row shows it. */
    @Test
    fun writeMyReviewFromTheDetailRow() {
        val email = Account.newAccount("Rita Vale")
        // main stays a controller because App.logInFrom and App.forResult take one; the activity
        // is read with get() at each step.
        val main = App.fromNotification("item_id" to "b5")
        myReviewRow(main.get()) { it.findViewById<View>(R.id.layout_call_to_review).visibility == View.VISIBLE }
            .findViewById<View>(R.id.label_review_book).performClick()
        App.logInFrom(main, email)

        // The same label must open the editor after login, so the wait checks both the session and
        // layout_content rather than the call-to-review layout.
        myReviewRow(main.get()) { SessionManager.isLoggedIn() && it.findViewById<View>(R.id.layout_content).visibility == View.VISIBLE }
            .findViewById<View>(R.id.label_review_book).performClick()
        App.forResult(main, AddingReviewActivity::class.java) { add ->
            val card = add.findViewById<View>(R.id.card_view_review_policy)
            // The policy card is tied to SessionManager's notice flag instead of assuming a first
            // run, and posting sets that flag.
            assertEquals(!SessionManager.isReviewNoticeShown(), card.visibility == View.VISIBLE)
            if (card.visibility == View.VISIBLE) {
                add.findViewById<View>(R.id.text_view_button_notice_got_it).performClick()
                assertEquals(View.GONE, card.visibility)
            }
            val stars = add.findViewById<RatingBar>(R.id.rating_bar)
            // Each right-arrow press must add one star, so four presses from empty give the 4
            // checked below.
            repeat(4) { stars.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)) }
            add.findViewById<EditText>(R.id.edit_text).setText("Clear voice, lovely pacing.")
            add.findViewById<View>(R.id.view_button_post).performClick()
            AppHost.await { add.isFinishing }
            assertEquals("Your review has been posted", ShadowToast.getTextOfLatestToast())
        }
        assertEquals(true, SessionManager.isReviewNoticeShown())

        val row = myReviewRow(main.get()) { it.findViewById<View>(R.id.layout_review_content).visibility == View.VISIBLE }
        assertEquals("Clear voice, lovely pacing.", App.text(row, R.id.text_view_content))
        assertEquals(4f, row.findViewById<RatingBar>(R.id.user_rating_bar).rating)
        val mine = runBlocking { BookApi().getMeReviewByBookId("b5") }.data!!
        assertEquals("Clear voice, lovely pacing." to 4f, mine.content to mine.rate)
    }

    /** J45: my review's ⋮ → Delete clears the row at once, toasts, and the server drops it. */
    @Test
    fun deleteMyReviewFromItsMenu() {
        Account.signedIn(Account.newAccount("Rita Vale"))
        runBlocking { BookApi().reviewBook(null, "b6", 2f, "Not for me.") }
        val main = App.fromNotification("item_id" to "b6").get()
        myReviewRow(main) { it.findViewById<View>(R.id.image_view_more).visibility == View.VISIBLE }
            .findViewById<View>(R.id.image_view_more).performClick()
        // Robolectric keeps the latest PopupWindow on the application's shadow; it is taken only
        // once it is showing.
        val popup = AppHost.await { shadowOf(main.application).latestPopupWindow?.takeIf { it.isShowing } }
        val menu = popup.contentView as ListView
        // Item 0 is Delete; performItemClick wants a row view, so the adapter's view for position
        // 0 is passed.
        menu.performItemClick(menu.adapter.getView(0, null, menu), 0, 0)

        // Checked before the server lookup, so the row must hide without waiting for a reload.
        myReviewRow(main) { it.findViewById<View>(R.id.layout_content).visibility == View.GONE }
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast())
        // With the review gone, the server answers with the can_review placeholder, as
        // BackendServer's review/me route does for a signed-in caller without a review.
        AppHost.await { runBlocking { BookApi().getMeReviewByBookId("b6") }.data?.id == "can_review" }
        // a pull brings the invitation back, without the deleted review's menu
        Home.pull(App.screen<BookDetailFragment>(main).requireView().findViewById(R.id.pull_to_refresh))
        val row = myReviewRow(main) { it.findViewById<View>(R.id.layout_call_to_review).visibility == View.VISIBLE }
        assertEquals(View.GONE, row.findViewById<View>(R.id.image_view_more).visibility)
    }

    /** J46: the teaser's "more" opens every review of the book under its cover, title and rating. */
    @Test
    fun allReviewsOfABookUnderItsHeader() {
        val main = App.fromNotification("item_id" to "b1").get()
        // Only a visible view_more on row 7 is taken; it may be absent or hidden at first.
        val teaser = AppHost.await { Home.row(detail(main), 7).itemView.findViewById<View>(R.id.view_more)?.takeIf { it.visibility == View.VISIBLE } }
        teaser.performClick()
        // nextStartedActivity removes intents one by one and gives null when none are left, which
        // ends generateSequence, so every started intent is scanned for ReviewListActivity.
        val started = AppHost.await { generateSequence { shadowOf(main).nextStartedActivity }
            .firstOrNull { it.component?.className == ReviewListActivity::class.java.name } }
        // Robolectric records starts without launching them, so the list activity is built from
        // that intent.
        val all = Robolectric.buildActivity(ReviewListActivity::class.java, started).setup().get()
        assertEquals("The Lantern Keeper", App.text(all.window.decorView, R.id.textViewTitle))
        val rating = runBlocking { BookApi().getBookDetail("b1") }.data!!.rating!!.value
        // The expected text is rating_format applied to the server's value for b1; in
        // BackendServer's seed b1 has reviews of 5 and 4 stars, so that value is 9 / 2 = 4.5.
        assertEquals(all.getString(R.string.rating_format).format(rating), App.text(all.window.decorView, R.id.textViewRating))
        val list = all.findViewById<RecyclerView>(R.id.list)
        AppHost.await { list.adapter!!.itemCount >= 3 }
        val texts = (0 until list.adapter!!.itemCount).mapNotNull { i ->
            Home.row(list, i).itemView.takeIf { it.findViewById<View>(R.id.textViewContent) != null }?.let { App.text(it, R.id.textViewContent) }
        }
        assertTrue(texts.containsAll(listOf("Gripping from the first chapter. The narrator is excellent.",
            "A slow start but the ending pays off.")))
    }
}
