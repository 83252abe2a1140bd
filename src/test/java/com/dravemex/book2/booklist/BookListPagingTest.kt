/*
 * Tests BookListViewModel's paging by overriding only fetchPage. The Pages subclass serves queued
 * page sizes and records the offset the view model asked at. refresh and loadMore deliver their
 * results through the main looper, so every call is followed by idle(). Assertions read
 * itemsLiveData with Books mapped to their ids, so the slot value 1004 stands out, and they check
 * that hasMorePages goes false after a short or failed page.
 */
package com.dravemex.book2.booklist

import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.Book
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Paging and ad slots of a book list: the first page, later pages, and the end of the list. */
@RunWith(RobolectricTestRunner::class)
class BookListPagingTest {
    /** A list whose server answers with the queued pages, recording the offsets asked for. */
    private class Pages(vararg sizes: Int?) : BookListViewModel() {
        /**
         * Each fetch takes one entry; a null entry makes data null, which the second test shows
         * ends paging.
         */
        val queue = sizes.toMutableList()
        val asked = mutableListOf<Int>()
        /**
         * The counter runs on across pages, so the first page holds b0 to b19 and the next starts
         * at b20.
         */
        var next = 0
        override suspend fun fetchPage(isLoadMore: Boolean): BaseResponseModel<List<Book>> {
            // offset is read at call time, so asked shows how the view model advances it between
            // pages.
            asked += offset
            val size = queue.removeAt(0)
            return BaseResponseModel(data = size?.let { List(it) { Book("b${next++}") } })
        }
    }

    /**
     * Books turn into their ids, and anything else, such as the slot value, is kept as it is.
     */
    private fun Pages.shown() = itemsLiveData.value!!.map { (it as? Book)?.id ?: it }
    private fun idle() = ShadowLooper.idleMainLooper()

    @Test
    fun pagesAppendWithAdSlotsUntilAShortPage() {
        val list = Pages(20, 20, 5)
        list.refresh(); idle()
        // first page: a slot after the first book, then one every 8 books
        val first = list.shown()
        // 20 books plus slots at 1, 10 and 19 make 23 items.
        assertEquals(23, first.size)
        assertEquals(listOf(1, 10, 19), first.indices.filter { first[it] == 1004 })
        assertTrue(list.hasMorePages)

        list.loadMore(); idle()
        // later pages: a slot before their 5th book, then every 8
        val second = list.shown().drop(23)
        // The slots are placed relative to the appended page alone: before its 5th book, then 9
        // positions later.
        assertEquals(listOf(4, 13), second.indices.filter { second[it] == 1004 })
        assertEquals("b20", second[0])

        list.loadMore(); idle()
        // The offset counts books and not slots: 0, then 20, then 40.
        assertEquals(listOf(0, 20, 40), list.asked)
        // The 5-book page is shorter than the 20 asked for, so paging stops.
        assertFalse(list.hasMorePages)
        list.loadMore(); idle()
        // After the end, loadMore does not fetch, and the empty queue is never touched.
        assertEquals(3, list.asked.size)
    }

    @Test
    fun aOneBookListGetsItsSlotAfterItAndAFailedPageEndsPaging() {
        val one = Pages(1)
        one.refresh(); idle()
        assertEquals(listOf<Any>("b0", 1004), one.shown())

        val failing = Pages(20, null)
        failing.refresh(); idle()
        failing.loadMore(); idle()
        assertFalse(failing.hasMorePages)
        // The failed page adds nothing, leaving the first page's 23 items.
        assertEquals(23, failing.shown().size)
    }
}
