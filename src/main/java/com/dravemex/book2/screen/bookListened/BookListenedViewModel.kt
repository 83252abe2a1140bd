/*
 * Supplies the page fetch for the listened-books list, requesting the history of whichever user id
 * the fragment set.
 */
package com.dravemex.book2.screen.bookListened

import com.dravemex.book2.booklist.BookListViewModel
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.Book

class BookListenedViewModel : BookListViewModel() {

    var userId: String? = null

    override suspend fun fetchPage(isLoadMore: Boolean): BaseResponseModel<List<Book>> {
        // A null or blank id returns a default response without calling the repository, and this
        // check guards the !! below. isLoadMore is not used.
        if (userId.isNullOrBlank()) return BaseResponseModel()
        return repository.getBookListened(userId!!)
    }
}
