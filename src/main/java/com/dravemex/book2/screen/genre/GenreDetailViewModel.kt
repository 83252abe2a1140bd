/*
 * Loads books for the current genre in pages of 20 and starts the first refresh 300 ms after the
 * view model is created.
 */
package com.dravemex.book2.screen.genre

import androidx.lifecycle.viewModelScope
import com.dravemex.book2.booklist.BookListViewModel
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.Book
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GenreDetailViewModel : BookListViewModel() {
    var genre: String? = null

    init {
        viewModelScope.launch {
            delay(300)
            refresh()
        }
    }

    /**
     * A fresh load resets offset to 0; genre!! throws if genre is still unset when the first fetch
     * runs.
     */
    override suspend fun fetchPage(isLoadMore: Boolean): BaseResponseModel<List<Book>> {
        if (!isLoadMore) {
            offset = 0
        }
        return repository.getBooksByGenre(genre!!, offset, 20)
    }
}
