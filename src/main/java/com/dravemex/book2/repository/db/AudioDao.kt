/*
 * Room queries on the audio table, keyed by bookId plus the index column; the update and delete
 * calls return the number of rows they affect.
 */
package com.dravemex.book2.repository.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.dravemex.book2.repository.model.Audio

@Dao
interface AudioDao {
    /**
     * REPLACE means an audio whose key already exists overwrites the stored row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAudios(audios: List<Audio>): List<Long>


    /**
     * index is back-quoted because it is an SQL keyword; an unknown bookId yields an empty list.
     */
    @Query("SELECT * FROM audio where bookId = :bookId order by `index` asc ")
    suspend fun getAudiosByBookId(bookId: String): MutableList<Audio>

    @Query("SELECT * FROM audio where bookId = :bookId and `index`  = :index limit 1")
    suspend fun getAudio(bookId: String, index: Int): Audio?

    @Query("update audio set file = :path where bookId = :bookId and `index`  = :index")
    suspend fun updateAudioPath(bookId: String, index: Int, path: String): Int

    @Query("update audio set downloadState = :state where bookId = :bookId and `index`  = :index")
    suspend fun updateAudioDownloadState(bookId: String, index: Int, state: String): Int

    @Query("delete from audio")
    suspend fun deleteAll(): Int

    @Query("select count(*) from audio")
    suspend fun countAll(): Int

    @Query("select count(*) from audio where bookId = :bookId")
    suspend fun countByBookId(bookId: String): Int

    @Query("delete from audio where bookId = :bookId")
    suspend fun deleteByBookId(bookId: String): Int

    /**
     * Moves every row in oldState to state; a null oldState compares with = NULL in SQL, so it
     * matches no rows.
     */
    @Query("update audio set downloadState = :state where downloadState = :oldState")
    suspend fun updateDownloadState(oldState: String?, state: String?): Int
}
