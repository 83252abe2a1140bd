/*
 * A Room database that hands out one DAO per table group, reached only through a process-wide
 * instance that getDatabase builds the first time it is asked.
 */
package com.dravemex.book2.repository.db

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import com.dravemex.book2.SApplication

abstract class AppDatabase : RoomDatabase() {

    abstract fun getBookDao(): BookDao
    abstract fun getAudioDao(): AudioDao
    abstract fun getBookmarkDao(): BookmarkDao
    abstract fun getDataCacheDao(): DataCacheDao
    abstract fun getDownloadDao(): DownloadDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null
        private val lock = Any()

        fun getDatabase(): AppDatabase? {
            // The volatile read skips the lock once the database is built, and the second check
            // inside the lock stops two threads that both saw null from each building a database.
            return INSTANCE ?: synchronized(lock) {
                val temp = INSTANCE
                if (temp != null) return temp

                // The application instance must already be set, or !! throws here.
                val context = SApplication.instance!!
                val db = buildDatabase(context)
                INSTANCE = db
                return db
            }
        }

        private fun buildDatabase(context: Context): AppDatabase {
            return Room.databaseBuilder(
                context,
                AppDatabase::class.java,
                "s_audiobooks"
            ).build()
        }
    }
}
