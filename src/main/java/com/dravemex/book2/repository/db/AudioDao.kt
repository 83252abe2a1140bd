package com.dravemex.book2.repository.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.dravemex.book2.repository.model.Audio

@Dao
interface AudioDao {
    /**
     * REPLACE removes any conflicting row before inserting, and the call returns one row id per
     * audio.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAudios(audios: List<Audio>): List<Long>


    /**
     * index is backquoted because INDEX is an SQL keyword.
     */
    @Query("SELECT * FROM audios where bookId = :bookId order by `index` asc ")
    suspend fun getAudiosByBookId(bookId: String): MutableList<Audio>

    @Query("SELECT * FROM audios where bookId = :bookId and `index`  = :index limit 1")
    suspend fun getAudio(bookId: String, index: Int): Audio

    /**
     * Returns the number of rows changed, and 0 means no audio has that bookId and index.
     */
    @Query("update audios set path = :path where bookId = :bookId and `index`  = :index")
    suspend fun updateAudioPath(bookId: String, index: Int, path: String): Int

    @Query("update audios set duration = :duration where bookId = :bookId and `index`  = :index")
    suspend fun updateAudioDuration(bookId: String, index: Int, duration: String): Int

    @Query("delete from audios")
    suspend fun deleteAll(): Int;

    @Query("select count(*) from audios")
    suspend fun countAll(): Int;

    @Query("select count(*) from audios where bookId = :bookId")
    suspend fun countByBookId(bookId: String): Int;
}
