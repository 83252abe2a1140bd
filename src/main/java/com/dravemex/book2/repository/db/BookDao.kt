/*
 * Room queries on the book table, with lookups by its id column.
 */
package com.dravemex.book2.repository.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.dravemex.book2.repository.model.Book

@Dao
interface BookDao {
    /**
     * REPLACE overwrites a stored book with the same key, so inserting it twice keeps one row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBook(book: Book): Long

    @Query("SELECT * FROM book where id = :id limit 1")
    suspend fun getBookById(id: String): Book?

    @Query("select * from book limit :limit offset :offset")
    suspend fun getBooks(limit: Int, offset: Int): List<Book>

    @Query("update book set downloadState = :state where id = :id")
    suspend fun updateBookDownloadState(id: String, state: String)

    /**
     * Deletes every book whose id is in the list and returns how many were removed; ids that match
     * nothing are ignored.
     */
    @Query("delete from book where book.id in (:ids)")
    suspend fun deleteBooks(ids: List<String>): Int

    @Query("select count(*) from book")
    suspend fun countAll(): Int

}
