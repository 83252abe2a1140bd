/*
 * A singleton that forwards book-table calls to BookDao and fetches the DAO on first use.
 */
package com.dravemex.book2.repository.db

class BookRepo private constructor() {

    private val dao: BookDao by lazy { AppDatabase.getDatabase()!!.getBookDao() }

    suspend fun countAll() = dao.countAll()
    suspend fun deleteBooks(ids: List<String>) = dao.deleteBooks(ids)
    suspend fun getBookById(id: String) = dao.getBookById(id)
    suspend fun getBooks(limit: Int, offset: Int) = dao.getBooks(limit, offset)
    suspend fun updateBookDownloadState(id: String, state: String) = dao.updateBookDownloadState(id, state)

    companion object {
        @Volatile
        private var instance: BookRepo? = null

        fun getInstance(): BookRepo {
            // The volatile field is read once without the lock, then checked again inside it, so
            // only one BookRepo is ever created.
            return instance ?: synchronized(this) {
                instance ?: BookRepo().also { instance = it }
            }
        }
    }
}
