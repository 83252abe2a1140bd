/*
 * Wipes local app state as a background job. It cancels queued work under four tags, removes the
 * "tk" entry from the stored cookie list, deletes downloaded audio files, clears the saved user
 * and the database, and then calls logout on the API. Deleting files reads audio paths from the
 * database, so it must run before AppRepo.clearAllDb().
 */
package com.dravemex.book2.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.await
import androidx.work.workDataOf
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.common.ext.toJson2
import com.dravemex.book2.util.Analytics
import com.dravemex.book2.util.AppLogger
import com.dravemex.book2.prefs.Preferences
import com.dravemex.book2.api.BookApi
import com.dravemex.book2.repository.db.AppDatabase
import com.dravemex.book2.repository.db.AppRepo
import com.dravemex.book2.repository.model.Book
import java.io.File
import kotlinx.coroutines.coroutineScope
import okhttp3.Cookie

class ClearAllDataWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {
    private val api: BookApi by lazy {
        BookApi()
    }

    override suspend fun doWork(): Result = coroutineScope {
        val workManager = WorkManager.getInstance(applicationContext)
        workManager.cancelAllWorkByTag("download").await()
        workManager.cancelAllWorkByTag("remove_book").await()
        workManager.cancelAllWorkByTag("sync_bookmarked").await()
        workManager.cancelAllWorkByTag("stop_all").await()

        // Any failure while clearing the cookie is caught inside, so the remaining steps still
        // run.
        clearCookie()
        deleteFile()
        SessionManager.saveUser(null)
        AppRepo.clearAllDb()
        api.logout()
        Result.success(workDataOf("d" to 1))
    }

    // Walks the stored books page by page and removes their downloaded audio files
    private suspend fun deleteFile() {
        val limit = 100
        var offset = 0
        // Each page is read at a growing offset, for example 250 books give reads at 0, 100 and
        // 200. The last read returns 50 rows, which is fewer than 100, so the loop ends. Only
        // files are deleted here, not rows, so the offsets stay stable.
        while (true) {
            val items = AppDatabase.getDatabase()!!.getBookDao().getBooks(limit, offset)
            items.forEach { deleteBook(it) }
            if (items.size < limit) {
                break
            }
            offset += limit
        }
    }

    private suspend fun deleteBook(book: Book): Int {
        val db = AppDatabase.getDatabase()!!
        val items = db.getAudioDao().getAudiosByBookId(book.id)
        // A null list, or entries with blank paths, delete nothing.
        items?.forEach {
            if (!it.file.isNullOrBlank()) {
                try {
                    val file = File(it.file)
                    // delete() returns false instead of throwing when the file is missing.
                    val deleted = file.delete()
                    AppLogger.LOGGER.log(">>>> RemoveBookWorker > fileDeleted: \nfile: $file\nexists: ${file.exists()}\ndeleted: $deleted")
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }

        return 1
    }

    private fun clearCookie() {
        try {
            val cookie = Preferences.getInstance().cookie
            if (cookie.isNullOrBlank()) {
                return
            }

            var list: List<Cookie>? = null
            try {
                // If parsing fails, list stays null and the check below returns without writing
                // anything.
                list = Gson().fromJson(cookie, CookieListType().type)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            // Keep every stored cookie except the "tk" one
            val newList = list?.mapNotNull {
                var mustKeep = false
                try {
                    // If reading the name throws, mustKeep stays false and that cookie is dropped.
                    mustKeep = it.name != "tk"
                } catch (ex: Exception) {
                    Analytics.logException(ex)
                }
                if (mustKeep) {
                    return@mapNotNull it
                }
                return@mapNotNull null
            }

            if (newList == null) {
                return
            }

            // For example, a stored list [tk, sid] is written back as [sid].
            Preferences.getInstance().putCookie(newList.toJson2())
        } catch (ex: Exception) {
            ex.printStackTrace()
            Analytics.logException(ex)
        }
    }

    /**
     * This subclass keeps the generic List<Cookie> type available to Gson at runtime.
     */
    class CookieListType : TypeToken<List<Cookie>>()
}
