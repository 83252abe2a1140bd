/*
 * Coordinates several DAOs and repositories for work spanning tables: saving a listening position
 * along with its book and audios, deleting everything tied to a book, and reading a book merged
 * with its bookmark.
 */
package com.dravemex.book2.repository.db

import com.dravemex.book2.repository.model.Book
import com.dravemex.book2.repository.model.Bookmarked
import java.util.Date

object AppRepo {
    /**
     * Makes sure the book and its audio rows exist before writing the bookmark; book or audio rows
     * that already exist are left unchanged.
     */
    suspend fun bookmarkBook(currentBook: Book, currentAudioIndex: Long, currentPos: Long) {

        val bookDao: BookDao = AppDatabase.getDatabase()!!.getBookDao()
        val book = bookDao.getBookById(currentBook.id)
        if (book == null) {
            AppDatabase.getDatabase()!!.getBookDao().insertBook(currentBook)
        }

        val audios = currentBook.audios
        if (!(audios == null || audios.isEmpty())) {
            val audioDao = AppDatabase.getDatabase()!!.getAudioDao()
            val currentAudios = audioDao.getAudiosByBookId(currentBook.id)
            if (currentAudios == null || currentAudios.isEmpty()) {
                // apply changes the passed Audio objects in place, so the caller's book also ends
                // up with bookId set on each audio.
                val bookAudios = currentBook.audios!!.map { it.apply { it.bookId = currentBook.id } }
                AppDatabase.getDatabase()!!.getAudioDao().insertAudios(bookAudios)
            }
        }

        val bookmarkDao = AppDatabase.getDatabase()!!.getBookmarkDao()
        val bookmark = bookmarkDao.getBookmarkByBookId(currentBook.id)
        // updateBookmark only changes existing rows, so a missing bookmark is inserted instead;
        // both paths store the current time in epoch milliseconds.
        if (bookmark != null) {
            AppDatabase.getDatabase()!!.getBookmarkDao().updateBookmark(
                currentBook.id,
                currentAudioIndex,
                currentPos,
                Date().getTime()
            )
        } else {
            AppDatabase.getDatabase()!!.getBookmarkDao().insertBookmark(
                Bookmarked(currentBook.id, currentPos, currentAudioIndex, Date().getTime())
            )
        }
    }

    suspend fun clearAllDb() {
        AppDatabase.getDatabase()!!.clearAllTables()
    }

    suspend fun deleteBook(bookId: String) {
        // delete download
        DownloadRepository.getInstance()!!.deleteByParentId(bookId)
        AudioRepo.getInstance()!!.deleteByBookId(bookId)
        BookRepo.getInstance()!!.deleteBooks(listOf(bookId))
        AppDatabase.getDatabase()!!.getBookmarkDao().deleteByBookId(bookId)
    }

    /**
     * Returns null when no book row exists; otherwise bookmarked is 1 or 0, and both listening
     * fields stay null when there is no bookmark.
     */
    suspend fun getBookById(id: String): Book? {
        val book = BookRepo.getInstance()!!.getBookById(id) ?: return null
        val bookmark =
            AppDatabase.getDatabase()!!.getBookmarkDao().getBookmarkByBookId(id)
        book.bookmarked = if (bookmark != null) 1 else 0
        book.listeningCurrentDuration = bookmark?.currentPos
        book.listeningAudioIndex = bookmark?.currentAudioIndex

        return book
    }
}
