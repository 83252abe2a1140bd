/*
 * Pages book search results for the current keyword; refresh does nothing while the keyword is
 * null or blank, and each page asks for 20 books.
 */
package com.dravemex.book2.screen.main.search

import com.dravemex.book2.booklist.BookListViewModel
import com.dravemex.book2.repository.db.DataCacheRepository
import com.dravemex.book2.repository.model.BaseResponseModel
import com.dravemex.book2.repository.model.Book

class SearchViewModel : BookListViewModel() {
    var keyword: String? = null

    override suspend fun fetchPage(isLoadMore: Boolean): BaseResponseModel<List<Book>> {
        // A fresh load restarts at offset 0 and saves the keyword as a recent search.
        if (!isLoadMore) {
            offset = 0
            DataCacheRepository.getInstance()!!.setSearchRecently(keyword)
        }

        return repository.searchBook(keyword!!, offset, 20)
    }

    override fun refresh() {
        if (keyword.isNullOrBlank()) {
            return
        }
        super.refresh()
    }
}
