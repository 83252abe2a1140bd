/*
 * Hands out the cache DAO, and throws when getDatabase() returns null.
 */
package com.dravemex.book2.repository.db

object DataCacheDaoProvider : () -> DataCacheDao {
    override fun invoke(): DataCacheDao {
        return AppDatabase.getDatabase()!!.getDataCacheDao()
    }
}
