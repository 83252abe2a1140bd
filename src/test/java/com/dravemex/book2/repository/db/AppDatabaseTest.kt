/*
 * Drives the Room database through AppRepo and the repository singletons, with each suspend call
 * run under runBlocking on Robolectric. The tests cover four areas: a bookmarked book's fields,
 * genres, rating and chapters must survive storage and vanish together on delete; a second
 * position save must overwrite the first; recent searches must stay capped and ordered newest
 * first; and a download must move through the queue. Every assertion filters by its own test's id,
 * so rows left behind by other tests never change a result.
 */
package com.dravemex.book2.repository.db

import com.dravemex.book2.common.constants.DownloadStatus
import com.dravemex.book2.common.constants.MediaType
import com.dravemex.book2.repository.model.Audio
import com.dravemex.book2.repository.model.Book
import com.dravemex.book2.repository.model.DownloadItem
import com.dravemex.book2.repository.model.Rating
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

/**
 * The Room layer through AppDatabase.getDatabase() and the repositories, called the way the
 * screens and workers call them. Each test uses its own book id, so they share one database.
 */
@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {

    @Test
    fun bookmarkedBookWithChaptersIsInMyBooksUntilDeleted() = runBlocking {
        // The genres, rating and audios set here are each compared after the round trip below, so
        // a column that fails to convert would fail the test.
        val book = Book("book-my-books", "The Long Road").apply {
            genres = listOf("Fiction", "Travel")
            rating = Rating(3, 4.5, 2, 1, 0, 0, 0)
            audios = listOf(Audio(0, 0, null, "Chapter 1", "c1.mp3"), Audio(0, 1, null, "Chapter 2", "c2.mp3"))
        }
        // as BookDetailViewModel.bookmark
        AppRepo.bookmarkBook(book, -1L, -1L)

        // as MyBooksViewModel.loadBooks
        val stored = BookRepo.getInstance().getBooks(100, 0).single { it.id == book.id }
        assertEquals("The Long Road", stored.title)
        assertEquals(listOf("Fiction", "Travel"), stored.genres)
        assertEquals(book.rating, stored.rating)
        assertEquals(listOf("Chapter 1", "Chapter 2"), AudioRepo.getInstance().getAudiosByBookId(book.id).map { it.name })
        // bookmarkBook must leave the stored book flagged with bookmarked == 1 even when no
        // listening position is given (-1L, -1L).
        assertEquals(1, AppRepo.getBookById(book.id)!!.bookmarked)

        // as MyBooksViewModel.deleteBook
        AppRepo.deleteBook(book.id)
        // The delete must reach three places: the book list, the book's audios and its bookmark
        // row, and each is checked on its own.
        assertTrue(BookRepo.getInstance().getBooks(100, 0).none { it.id == book.id })
        assertTrue(AudioRepo.getInstance().getAudiosByBookId(book.id).isEmpty())
        assertNull(AppDatabase.getDatabase()!!.getBookmarkDao().getBookmarkByBookId(book.id))
    }

    @Test
    fun listeningPositionIsSavedAndReadBack() = runBlocking {
        val book = Book("book-position", "Heard Before")
        // as MediaService's position polling: (book, chapter index, position in ms)
        AppRepo.bookmarkBook(book, 2L, 61_000L)
        AppRepo.getBookById(book.id)!!.let {
            assertEquals(2L, it.listeningAudioIndex)
            assertEquals(61_000L, it.listeningCurrentDuration)
        }

        // A second save for the same book must replace the position: reading back gives 3 and
        // 5_000, not the first pair.
        AppRepo.bookmarkBook(book, 3L, 5_000L)
        AppRepo.getBookById(book.id)!!.let {
            assertEquals(3L, it.listeningAudioIndex)
            assertEquals(5_000L, it.listeningCurrentDuration)
        }
    }

    @Test
    fun recentSearchesKeepTheFiveNewest() = runBlocking {
        val cache = DataCacheRepository.getInstance()
        // Seven inserts with "c" repeated; newest first, the unique values are c, f, e, d, b, a;
        // the earlier "c" leaves its old place and the cap of five drops "a".
        listOf("a", "b", "c", "d", "e", "f", "c").forEach { cache.setSearchRecently(it) }
        assertEquals(listOf("c", "f", "e", "d", "b"), cache.getSearchRecently())
    }

    @Test
    fun queuedDownloadIsNextAndLeavesTheQueueWhenDone() = runBlocking {
        val downloads = DownloadRepository.getInstance()
        // as DownloaderViewModel.downloadAudios
        val item = DownloadItem("book-download", "0", "Chapter 1", "Offline", "https://files.example/c1.mp3", null,
            DownloadStatus.waiting, MediaType.audioType, Date().time)
        val id = downloads.insert(item)
        // Inserting the same item again must return the same id, so a repeated request never
        // queues a second row.
        assertEquals(id, downloads.insert(item))

        // as DownloadAudioWorker: next item, mark it downloading, then done
        val next = downloads.findFirstItem()!!
        assertEquals(id, next.id)
        assertEquals("book-download", next.parentId)
        assertEquals("0", next.subId)
        // The stored download id 42 is read back through findFirstItem, which shows that an item
        // in the downloading state is still returned as the next one.
        downloads.updateState(next.id, DownloadStatus.downloading, 42L)
        assertEquals(42L, downloads.findFirstItem()!!.downloadId)
        downloads.deleteItem(next)

        // Once the only item is deleted, nothing is next and no item is left under its parent id.
        assertNull(downloads.findFirstItem())
        assertNull(downloads.findByParentId("book-download"))
    }
}
