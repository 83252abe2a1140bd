/*
 * Robolectric test of the feedback form opened from the Personal tab: it fills in the text, posts
 * it, and checks the body the backend recorded. Before the test, AppHost starts the app and the
 * backend.
 */
package com.dravemex.book2.screen.feedback

import android.view.View
import android.widget.EditText
import com.dravemex.book2.AppHost
import com.dravemex.book2.screen.bookDetail.Backend
import com.dravemex.book2.screen.main.discovery.Home
import com.openfreebooks.audiobooks.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    @Before
    fun start() {
        AppHost.start()
        AppHost.backend()
    }

    /** J30: general feedback from the Personal tab: no book, no type to pick, the text reaches the server as type 0. */
    @Test
    fun generalFeedbackFromThePersonalTab() {
        val main = Home.open()
        main.findViewById<View>(R.id.main_navigation_personal).performClick()
        // The feedback item exists only once the Personal tab's screen has loaded, so the test
        // waits for it.
        AppHost.await { main.findViewById<View>(R.id.item_feedback) }.performClick()
        // The form is built from the intent the main screen started, so it receives whatever that
        // intent carries.
        val form = Robolectric.buildActivity(FeedbackActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // With no book, the section for picking a type is not shown.
        assertFalse(form.findViewById<View>(R.id.layout_select_type).isShown)
        form.findViewById<EditText>(R.id.edit_text_content).setText("Please add more poetry")
        form.findViewById<View>(R.id.view_button_post).performClick()
        AppHost.await { form.findViewById<View>(R.id.layout_done).isShown }
        // The test reads the last feedback body the backend received.
        val sent = Backend.feedback().last()
        // The type is compared as an Int because the decoded body may hold it as another Number
        // type.
        assertEquals(listOf("Please add more poetry", 0, null), listOf(sent["description"], (sent["type"] as Number).toInt(), sent["book_id"]))
    }
}
