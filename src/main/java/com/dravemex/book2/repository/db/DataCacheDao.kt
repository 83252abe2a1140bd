/*
 * Room access to the data_cache table, whose entries are looked up by their type column.
 */
package com.dravemex.book2.repository.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.dravemex.book2.repository.model.DataCache

@Dao
interface DataCacheDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDataCache(dataCache: DataCache): Long

    /**
     * The key argument is matched against the type column; the result is null when no entry
     * exists.
     */
    @Query("SELECT * FROM data_cache where type = :key limit 1")
    suspend fun getDataCache(key: String): DataCache?

    @Query("select count(*) from data_cache")
    suspend fun countAll(): Int

}
