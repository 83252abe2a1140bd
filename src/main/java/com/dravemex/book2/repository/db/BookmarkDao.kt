/*
 * Room queries on the bookmarked table, where each row ties a bookId to an audio index, a position
 * and an updated time.
 */
package com.dravemex.book2.repository.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.dravemex.book2.repository.model.Bookmarked

@Dao
interface BookmarkDao {
    /**
     * With REPLACE, inserting a bookmark whose key already exists overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBookmark(bookmark: Bookmarked): Long

    /**
     * Newest first, since updateBookmark rewrites updated on each save.
     */
    @Query("SELECT * FROM bookmarked order by updated DESC")
    suspend fun getAllBookmarks(): MutableList<Bookmarked>

    /**
     * limit 1 returns a single row even when several share the bookId; null means there is none,
     * and AppRepo uses that to choose between update and insert.
     */
    @Query("SELECT * FROM bookmarked where bookId = :bookId limit 1")
    suspend fun getBookmarkByBookId(bookId: String): Bookmarked?

    @Query("update bookmarked set currentAudioIndex = :currentAudioIndex, currentPos = :currentPos, updated = :timeAt where bookId = :bookId")
    suspend fun updateBookmark(bookId: String, currentAudioIndex: Long, currentPos: Long, timeAt: Long)

    @Query("delete from bookmarked where bookId = :bookId")
    suspend fun deleteByBookId(bookId: String): Int
}
