/*
 * Reads a JSON list of Bookmarked entries from the worker's "bookmarked" input and merges each one
 * into local storage. For a book already stored locally, updateCurrentBook inserts or refreshes
 * its bookmark row. Otherwise the book detail is fetched from BookApi, stamped with the entry's
 * updated value, saved through AppRepo.bookmarkBook, and a bookmark-changed event is sent. The
 * work fails only when the list is missing, unparseable or empty.
 */
package com.dravemex.book2.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dravemex.book2.api.BookApi
import com.dravemex.book2.dispatcher.KtEventDispatcher as EventDispatcher
import com.dravemex.book2.repository.db.AppDatabase
import com.dravemex.book2.repository.db.AppRepo
import com.dravemex.book2.repository.db.BookRepo
import com.dravemex.book2.repository.model.Book
import com.dravemex.book2.repository.model.Bookmarked

class SyncBookBookmarkedWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

  private val remoteSource: BookApi = BookApi()

  override suspend fun doWork(): Result {
    val listSyncStr = inputData.getString("bookmarked")
    // Parsing errors are caught and turned into null, so bad JSON ends in failure rather than a
    // crash.
    val bookmarkedList : List<Bookmarked>? = listSyncStr?.run {
      try {
        val listType = object : TypeToken<List<Bookmarked>>() {}.type
        Gson().fromJson<List<Bookmarked>?>(listSyncStr, listType)
      } catch (ex :Exception){
        ex.printStackTrace()
        null
      }
    }

    if (bookmarkedList.isNullOrEmpty()) return Result.failure()

    // Entries with a blank bookId are skipped without stopping the rest of the list.
    bookmarkedList.forEach { bookmarked ->
      if (bookmarked.bookId.isBlank()) return@forEach

      /*
      * If this function is be executed form sync userData,
      * logic sync must check last update of server data and last update of current book*/
      val currentBook = BookRepo.getInstance()!!.getBookById(bookmarked.bookId)
      if (currentBook !=null){
        updateCurrentBook(bookmarked, currentBook)
      } else {
        /*
        * If not have current book is synced or retrieved. We can save directly info form server to database*/
        val response = remoteSource.getBookDetail(bookmarked.bookId).data
        if (response != null) {
          response.apply {
            updated = bookmarked.updated
          }
          // A null index or position is saved as -1.
          AppRepo.bookmarkBook(response, bookmarked.currentAudioIndex?:-1, bookmarked.currentPos?:-1)
          EventDispatcher.sendBookmarkChanged(response.id, 1)
        }
      }
    }

    return Result.success()
  }


  /**
   * Inserts a bookmark when none exists; otherwise overwrites it only when the incoming entry is
   * newer by at least 10.
   */
  private suspend fun updateCurrentBook(bookmarked: Bookmarked, currentBook: Book){
    val currentBookmark = AppDatabase.getDatabase()!!.getBookmarkDao().getBookmarkByBookId(currentBook.id)
    if (currentBookmark == null){
      // The incoming updated value is not passed to the new row.
      val newBookmarked = Bookmarked(currentBook.id, bookmarked.currentPos, bookmarked.currentAudioIndex)
      AppDatabase.getDatabase()!!.getBookmarkDao().insertBookmark(newBookmarked)
      EventDispatcher.sendBookmarkChanged(currentBook.id, 1)

    } else {
      /*
      * check last sync and last update from server*/
      if (bookmarked.updated - currentBookmark.updated < 10) return

      // Reached only when the incoming updated value is at least 10 above the stored one. For
      // example, 1000 against 995 returns early, while 1000 against 990 writes.
      AppDatabase.getDatabase()!!.getBookmarkDao().updateBookmark(currentBook.id, bookmarked.currentAudioIndex?: -1, bookmarked.currentPos?:-1, bookmarked.updated)
    }
  }
}
