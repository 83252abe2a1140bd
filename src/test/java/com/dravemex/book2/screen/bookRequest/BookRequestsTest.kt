/*
 * Robolectric tests that drive the book-request screens against the server through a BookApi
 * client: the list, the creation form, the detail screen with its comments and likes, and
 * deletion. Each test checks what the views show and then reads back what the server holds.
 * asked() seeds a request and its comments as a freshly signed-in account, and that account stays
 * signed in afterwards. Tests that need a signed-out screen therefore call
 * SessionManager.saveUser(null) after seeding. The other helpers find rows in the list and detail
 * RecyclerViews, and wrap their lookups in AppHost.await so the rows have time to load.
 */
package com.dravemex.book2.screen.bookRequest

import com.dravemex.book2.account.Account
import com.dravemex.book2.screen.main.discovery.Home
import android.content.DialogInterface
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dravemex.book2.AppHost
import com.dravemex.book2.api.BookApi
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.repository.model.BookRequestModel
import com.dravemex.book2.screen.bookRequest.creator.RequestBookCreatorActivity
import com.dravemex.book2.screen.bookRequest.detail.BookRequestDetailAdapter
import com.dravemex.book2.screen.bookRequest.detail.BookRequestDetailFragment
import com.dravemex.book2.screen.main.MainActivity
import com.openfreebooks.audiobooks.R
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BookRequestsTest {
    /**
     * One client both seeds the data before a screen opens and reads back what the screens sent,
     * so each test checks the views and the server side by side.
     */
    private val api = BookApi()

    @Before
    fun start() = App.start()

    /** A request asked by a new account (signed in for it), with optional comments; returns its id. */
    private fun asked(title: String, vararg comments: String): String = runBlocking {
        // Signing in first makes the new account the owner of the request and its comments, and
        // that session outlives the call.
        Account.signedIn(Account.newAccount("Rita Vale"))
        // data!! throws if the server returns no id, so a failed seed stops the test here rather
        // than on a later assertion.
        val id = api.requestBook(title, "Any edition.").data!!
        // Comments are posted one by one in argument order, so the last argument is the newest
        // comment. The detail screen is expected to list it first.
        comments.forEach { api.commentBookRequest(it, id) }
        id
    }

    /**
     * The list screen and the detail screen both use R.id.list_item; this helper and detailList
     * differ only in which fragment's view they search.
     */
    private fun rows(screen: BookRequestsFragment) = screen.requireView().findViewById<RecyclerView>(R.id.list_item)

    /**
     * The adapter's items mix requests with other entries (the paging test finds an Int at index
     * 1), so only the BookRequestModel entries count as requests shown.
     */
    private fun requestsShown(list: RecyclerView) =
        (list.adapter as BookRequestsAdapter).items.filterIsInstance<BookRequestModel>()

    /** The list row showing request [id], once it is there. */
    private fun rowOf(list: RecyclerView, id: String): View =
        Home.row(list, AppHost.await { (list.adapter as BookRequestsAdapter).items
            .indexOfFirst { (it as? BookRequestModel)?.id == id }.takeIf { it >= 0 } }).itemView

    private fun detailList(main: MainActivity): RecyclerView =
        App.screen<BookRequestDetailFragment>(main).requireView().findViewById(R.id.list_item)

    /** The texts of the comment rows on the request screen, top first. */
    private fun comments(list: RecyclerView): List<String> = (1 until list.adapter!!.itemCount).mapNotNull {
        Home.row(list, it).itemView.takeIf { v -> v.findViewById<View>(R.id.text_view_time) != null }
            ?.let { v -> App.text(v, R.id.text_view_content) }
    }

    /** J48: Personal → "Request a book" lists the requests, each row with its title, asker, state and likes. */
    @Test
    fun personalTabListsRequestsWithTheirStates() {
        val id = asked("Wuthering Heights")
        // The request gets one like before anyone opens the list, so the row should read "1 like".
        runBlocking { api.likeRequest(1, id) }
        // Signing out shows the list as a visitor sees it; the asker's name and like count still
        // come from the server.
        SessionManager.saveUser(null)
        val list = rows(App.requests(App.main().get()))
        val row = rowOf(list, id)
        assertEquals("Wuthering Heights", App.text(row, R.id.titleText))
        assertEquals("Rita Vale", App.text(row, R.id.userNameText))
        // A request that has just been made is expected to show the Progress state.
        assertEquals("State: Progress", App.text(row, R.id.stateText))
        assertEquals("1 like", App.text(row, R.id.likeCountText))
    }

    /** J49: the list's button sends a signed-out user to login; then the form refuses an empty title and posts a full one. */
    @Test
    fun askForABookThroughTheForm() {
        val email = Account.newAccount("Rita Vale")
        val main = App.main()
        val screen = App.requests(main.get())
        // The first tap happens while signed out and should lead to login rather than the form.
        screen.requireView().findViewById<View>(R.id.button_create_request).performClick()
        App.logInFrom(main, email)
        // Only this second tap, made after logging in, is expected to open the form.
        screen.requireView().findViewById<View>(R.id.button_create_request).performClick()
        // generateSequence drains the started-activity queue until it returns null, skipping any
        // other activity such as the login screen. If the form has not started yet, firstOrNull
        // gives null and await tries again.
        val started = AppHost.await { generateSequence { shadowOf(main.get()).nextStartedActivity }
            .firstOrNull { it.component?.className == RequestBookCreatorActivity::class.java.name } }
        // The form is built from the intent the list started, so it receives whatever that intent
        // carries.
        val form = Robolectric.buildActivity(RequestBookCreatorActivity::class.java, started).setup().get()
        val title = form.findViewById<EditText>(R.id.edit_text_title)
        form.findViewById<EditText>(R.id.edit_text_description).setText("The 1871 edition, please.")
        // This post has a description but no title, so it must be refused with an error on the
        // title field.
        form.findViewById<View>(R.id.view_button_post).performClick()
        assertEquals("Please enter a title", title.error)
        title.setText("Middlemarch")
        form.findViewById<View>(R.id.view_button_post).performClick()
        // A successful post is seen as the done layout replacing the input layout.
        AppHost.await { form.findViewById<View>(R.id.layout_done).visibility == View.VISIBLE }
        assertEquals(View.GONE, form.findViewById<View>(R.id.layout_input_content).visibility)
        // The account was created just for this test, so exactly one request by the current user
        // is expected among the first 100.
        val mine = runBlocking { api.getBookRequests(0, 0, 100) }.data!!.filter { it.user.userId == SessionManager.getCurrentUser()!!.userId }
        assertEquals(listOf("Middlemarch" to "The 1871 edition, please."), mine.map { it.title to it.description })
        // Pressing OK on the done layout closes the form.
        form.findViewById<View>(R.id.text_view_ok).performClick()
        assertTrue(form.isFinishing)
    }

    /** J50: a request row opens its screen: title, state, the header, its comments newest first; no delete icon for others. */
    @Test
    fun requestFromTheListShowsItsComments() {
        // "Second, newer." is posted last, so it must come first on the screen.
        val id = asked("Bleak House", "First!", "Second, newer.")
        SessionManager.saveUser(null)
        val main = App.main().get()
        // The tap goes to requestItemLayout inside the row, the view that opens the detail screen.
        rowOf(rows(App.requests(main)), id).findViewById<View>(R.id.requestItemLayout).performClick()
        val view = App.screen<BookRequestDetailFragment>(main).requireView()
        val list = detailList(main)
        // The test waits for both comments to arrive before it compares their order.
        AppHost.await { comments(list).size == 2 }
        assertEquals(listOf("Second, newer.", "First!"), comments(list))
        assertEquals("Bleak House", App.text(view, R.id.tvBookTitle))
        assertEquals("State: Progress", App.text(view, R.id.tvBookRequestState))
        // Row 0 is the header, and its content text shows the request's description.
        assertEquals("Any edition.", App.text(Home.row(list, 0).itemView, R.id.text_view_content))
        // The viewer is signed out and so is not the owner, which means the delete icon stays
        // hidden.
        assertEquals(View.GONE, view.findViewById<View>(R.id.image_view_delete).visibility)
    }

    /** J50 fault: a notification carries only `request_id`; the screen still loads the request and its comments. */
    @Test
    fun requestFromANotificationWithOnlyItsId() {
        val id = asked("Persuasion", "Jane Austen, please.")
        // The launch carries only the request id. The title in the header and on the screen must
        // be fetched from the server.
        val main = App.fromNotification("request_id" to id).get()
        val list = detailList(main)
        AppHost.await { comments(list) == listOf("Jane Austen, please.") }
        assertEquals("Persuasion", App.text(App.screen<BookRequestDetailFragment>(main).requireView(), R.id.tvBookTitle))
        assertEquals("Persuasion", App.text(Home.row(list, 0).itemView, R.id.text_view_title))
        assertEquals(listOf("Jane Austen, please."), comments(list))
    }

    /**
     * J50-J52 fault: a list that arrived while the screen was stopped (at the login screen) comes
     * in one go when it starts again, shorter than the rows shown; the rows follow it without an
     * inconsistency.
     */
    @Test
    fun aListHandedOverAfterAStopReplacesTheRowsShown() {
        val id = asked("Emma", "One.", "Two.")
        val main = App.fromNotification("request_id" to id).get()
        val list = detailList(main)
        AppHost.await { comments(list).size == 2 }
        // A third comment is added on the server and the comments are read back. first() is the
        // newest, because the server lists comments newest first.
        val newest = runBlocking { api.commentBookRequest("Three.", id); api.getRequestComments(id, 0, 20) }.data!!.first()
        (list.adapter as BookRequestDetailAdapter).submitList(listOf(1005, newest), false, false)
        assertEquals(listOf("Three."), comments(list))
    }

    /** J51: a signed-out user's comment waits for login, then is sent and shown on top. */
    @Test
    fun commentOnARequestAfterLogin() {
        val id = asked("Ivanhoe", "Older comment.")
        // The request is seeded by one account, then the session is cleared and a second account
        // is created, whose email is used for the later login.
        SessionManager.saveUser(null)
        val email = Account.newAccount("Rita Vale")
        val main = App.fromNotification("request_id" to id)
        val list = detailList(main.get())
        AppHost.await { comments(list).isNotEmpty() }
        val view = App.screen<BookRequestDetailFragment>(main.get()).requireView()
        view.findViewById<EditText>(R.id.edit_text_comment).setText("Me too, please.")
        // Sending while signed out must hold the comment until the user logs in.
        view.findViewById<View>(R.id.btn_send).performClick()
        // Once logged in, the held comment is sent without a second tap.
        App.logInFrom(main, email)
        AppHost.await { comments(list).size == 2 }
        assertEquals(listOf("Me too, please.", "Older comment."), comments(list))
        assertEquals("Comment posted...", ShadowToast.getTextOfLatestToast())
        // After a successful post the input is emptied.
        assertEquals("", view.findViewById<EditText>(R.id.edit_text_comment).text.toString())
        val sent = runBlocking { api.getRequestComments(id, 0, 20) }.data!!
        // The server's newest comment must carry the held text and the second account's display
        // name.
        assertEquals("Me too, please." to "Rita Vale", sent[0].content to sent[0].user.displayName)
    }

    /** J52: the heart likes, then unlikes; the count and the server follow. */
    @Test
    fun likeAndUnlikeARequest() {
        val id = asked("Kidnapped")
        val main = App.fromNotification("request_id" to id).get()
        val list = detailList(main)
        // Each call waits until row 0 is the header showing this title. The holder is looked up
        // again every time, since a rebind may replace the view.
        val header = { AppHost.await { Home.row(list, 0).itemView.takeIf { App.text(it, R.id.text_view_title) == "Kidnapped" } } }
        assertEquals("0 like", App.text(header(), R.id.text_view_like_count))
        header().findViewById<View>(R.id.btn_like).performClick()
        AppHost.await { App.text(header(), R.id.text_view_like_count) == "1 like" }
        // The like reaches the server in the background, so the server state is polled until both
        // the flag and the count agree.
        AppHost.await { runBlocking { api.getBookRequest(id) }.data!!.run { liked && likeCount == 1L } }
        header().findViewById<View>(R.id.btn_like).performClick()
        AppHost.await { App.text(header(), R.id.text_view_like_count) == "0 like" }
        AppHost.await { runBlocking { api.getBookRequest(id) }.data!!.run { !liked && likeCount == 0L } }
    }

    /** J52 fault: a like the server refuses (the request was withdrawn meanwhile) shows the server's alert and is undone. */
    @Test
    fun aRefusedLikeIsUndone() {
        val id = asked("Rob Roy")
        val list = detailList(App.fromNotification("request_id" to id).get())
        val header = { AppHost.await { Home.row(list, 0).itemView.takeIf { App.text(it, R.id.text_view_title) == "Rob Roy" } } }
        // The first call waits for the header to load before the request is deleted on the server.
        header()
        // Deleting the request makes the server refuse the like that follows.
        runBlocking { api.deleteBookRequest(id) }
        header().findViewById<View>(R.id.btn_like).performClick()
        assertEquals("This request does not exist", AppHost.await { App.dialog() }.findViewById<TextView>(android.R.id.message)!!.text)
        // After the refusal the count is expected back at 0, so no like stays counted on screen.
        assertEquals("0 like", App.text(header(), R.id.text_view_like_count))
    }

    /** J50 fault: a request and a comment by a Google account with no name show with an empty name. */
    @Test
    fun requestOfAnAccountWithNoName() {
        // nanoTime makes the email unique on every run, and the name claim is empty.
        val claims = """{"email":"g${System.nanoTime()}@gmail.example","name":""}""".toByteArray()
        // The claims are base64url-encoded without padding or line breaks and placed as the middle
        // of three dot-separated parts, the layout of a JSON Web Token.
        val token = "e30." + Base64.encodeToString(claims, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) + ".c2ln"
        // Logging in with only the token creates an account that has an empty display name.
        SessionManager.saveUser(runBlocking { api.login("", "", token) }.data!!)
        // The same account makes the request and one comment on it.
        val id = runBlocking { api.requestBook("Walden", "Any edition.").data!!.also { api.commentBookRequest("Me too.", it) } }
        val list = detailList(App.fromNotification("request_id" to id).get())
        AppHost.await { comments(list) == listOf("Me too.") }
        // Row 0 is the header, so this checks that the request's asker is shown with an empty
        // name.
        assertEquals("", App.text(Home.row(list, 0).itemView, R.id.text_view_user_name))
    }

    /** J53: the owner's delete icon, confirmed, deletes the request; the list drops it. */
    @Test
    fun deleteMyOwnRequest() {
        val id = asked("Lorna Doone")
        val main = App.main().get()
        rowOf(rows(App.requests(main)), id).findViewById<View>(R.id.requestItemLayout).performClick()
        // The account from asked() is still signed in and owns the request, so the delete icon
        // should become visible.
        val delete = AppHost.await { App.screen<BookRequestDetailFragment>(main).requireView()
            .findViewById<View>(R.id.image_view_delete).takeIf { it.visibility == View.VISIBLE } }
        delete.performClick()
        // Deleting asks for confirmation, and the positive button confirms it.
        AppHost.await { App.dialog() }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After the delete, the main activity's list screen is looked up again, since the detail
        // screen has closed.
        val list = rows(App.screen(main))
        // Requiring a non-empty list means a list that is empty halfway through a reload does not
        // pass the check.
        AppHost.await { requestsShown(list).isNotEmpty() && requestsShown(list).none { it.id == id } }
        // The server no longer finds the request, so the delete reached it and was not only
        // removed from the view.
        assertFalse(runBlocking { api.getBookRequest(id) }.status.isSuccessful)
    }

    /** The paging rule of these lists: pages of 20 from an item offset, ads not counted, until a short page. */
    @Test
    fun scrollingPagesThroughEveryRequestOnce() {
        // One request comes from asked() and 24 more follow in the same session, 25 in all.
        asked("Page 0")
        runBlocking { (1..24).forEach { api.requestBook("Page $it", "More.") } }
        val list = rows(App.requests(App.main().get()))
        // The first page holds exactly 20 requests.
        AppHost.await { requestsShown(list).size == 20 }
        // Index 1 holds the Int entry 1004 rather than a request. requestsShown skips such
        // entries, so they do not count towards the page size.
        assertEquals(1004, (list.adapter as BookRequestsAdapter).items[1])
        // The loop continues while the adapter counts one row more than its items, which happens
        // while further pages remain to load.
        while (list.adapter!!.itemCount > (list.adapter as BookRequestsAdapter).items.size) {
            val before = requestsShown(list).size
            // Binding the last row asks the adapter for the next page.
            Home.row(list, list.adapter!!.itemCount - 1)
            // Each pass waits until either more requests appear or the extra row disappears after
            // the short last page.
            AppHost.await { requestsShown(list).size > before || list.adapter!!.itemCount == (list.adapter as BookRequestsAdapter).items.size }
        }
        val all = runBlocking { api.getBookRequests(0, 0, 100) }.data!!
        // The ids must match the server's order exactly, with no duplicate and no gap between
        // pages.
        assertEquals(all.map { it.id }, requestsShown(list).map { it.id })
        // With more than 25 requests, the list had to load at least a second page.
        assertTrue(all.size > 25)
    }
}
