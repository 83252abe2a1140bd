/*
 * Keeps the user's book list and a multi-select mode for it as LiveData, and deletes the chosen
 * books. The screen switches selection mode with toggleSelection and reports each tick through
 * adjustSelectedCount, while the selected flag itself lives on each Book. deleteSelectedBooks
 * collects the flagged ids and leaves the mode, then removes each book's record and audio files in
 * turn. It finally calls loadBooks, which replaces the list and zeroes the count.
 */
package com.dravemex.book2.screen.main.mybook

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dravemex.book2.util.AppLogger
import com.dravemex.book2.common.constants.DownloadStatus
import com.dravemex.book2.dispatcher.KtEventDispatcher as EventDispatcher
import com.dravemex.book2.repository.db.AppDatabase
import com.dravemex.book2.repository.db.AppRepo
import com.dravemex.book2.repository.db.BookRepo
import com.dravemex.book2.repository.model.Book
import kotlinx.coroutines.launch
import java.io.File

class MyBooksViewModel : ViewModel() {
    val selectionEnabled = MutableLiveData(false)
    val selectedCount = MutableLiveData(0)
    val books = MutableLiveData<List<Book>>()

    /**
     * The delta is added with no bound, so a count of 2 with a delta of -1 becomes 1.
     */
    fun adjustSelectedCount(delta: Int) {
        selectedCount.value = selectedCount.value!! + delta
    }

    fun toggleSelection() {
        // Leaving selection mode clears every book's flag and the count, so entering it again
        // starts with none selected.
        if (selectionEnabled.value!!) {
            books.value?.forEach { book ->
                book.selected = 0
            }
            selectedCount.value = 0
        }
        selectionEnabled.value = !selectionEnabled.value!!
    }

    fun deleteSelectedBooks() {
        viewModelScope.launch {
            val selectedBookIds = books.value?.filter { it.selected == 1 }?.map { it.id }
            // The mode is reset before any delete runs, so the screen leaves selection even when
            // nothing was chosen.
            selectionEnabled.value = false
            selectedCount.value = 0
            if (selectedBookIds!!.isEmpty()) {
                return@launch
            }
            // Books are deleted one after another inside this coroutine, and the list is reloaded
            // only once, after the last one.
            selectedBookIds.forEach { bookId ->
                deleteBook(bookId)
            }
            loadBooks()
        }
    }

    private suspend fun deleteBook(bookId: String): Int {
        if (bookId.isBlank()) {
            return -1
        }
        val db = AppDatabase.getDatabase()!!
        // The audio rows are read before the book is removed, so their file paths are still at
        // hand for the file deletes below.
        val audios = db.getAudioDao().getAudiosByBookId(bookId)
        AppRepo.deleteBook(bookId)
        if (!audios.isNullOrEmpty()) {
            audios.map { audio ->
                audio.file?.let { filePath ->
                    if (filePath.isNotBlank()) {
                        File(filePath).let { file ->
                            val deleted = file.delete()
                            AppLogger.log(
                                ">>>> RemoveBookWorker > fileDeleted: \nfile: $file" +
                                        "\nexists: ${file.exists()}" +
                                        "\ndeleted: $deleted"
                            )
                        }
                    }
                }
            }
        }
        // Other listeners are told of the change for this id, with a bookmark value of -1 and a
        // download status of none.
        EventDispatcher.sendBookmarkChanged(bookId, -1)
        EventDispatcher.sendDownloadState(bookId, DownloadStatus.none)
        return 1
    }

    fun loadBooks() {
        viewModelScope.launch {
            // Only the first 100 books, from offset 0, are loaded. They come unselected, so the
            // count starts again at 0.
            books.value = BookRepo.getInstance()!!.getBooks(100, 0)
            selectedCount.value = 0
        }
    }
}
