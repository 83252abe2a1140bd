/*
 * Keeps small app values as string rows in one cache table, each under a fixed key or a
 * caller-given type, through a lazily obtained DAO. Lists and records are stored as JSON from
 * toJson2 and parsed back with Gson via the TypeToken subclasses. Readers turn a missing row, null
 * data or a parse failure into 0, an empty list or null instead of throwing. The open count and
 * recent searches are updated by reading the stored value and writing the changed one back under
 * the same key.
 */
package com.dravemex.book2.repository.db

import com.google.gson.Gson
import com.dravemex.book2.common.ext.toJson2
import com.dravemex.book2.repository.model.DataCache
import com.dravemex.book2.repository.model.FirstTimePlayInDate
import com.dravemex.book2.repository.model.Genre
import com.dravemex.book2.repository.model.HomeItem

class DataCacheRepository private constructor() {

    /**
     * Resolved on first use, so building the repository does not open the database; lazy() is
     * synchronized by default.
     */
    private val dao: DataCacheDao by lazy(DataCacheDaoProvider)

    @JvmName("requireDao")
    private fun getDao() = dao

    suspend fun appOpened() {
        // A stored "4" is written back as "5"; a missing or non-numeric count reads as 0, so the
        // first call stores "1".
        getDao().insertDataCache(DataCache("open_count", (getAppOpenCount() + 1).toString()))
    }

    suspend fun countDataCache(): Int {
        return getDao().countAll()
    }

    suspend fun getAppOpenCount(): Int {
        val dataCache = getDao().getDataCache("open_count")
        return try {
            dataCache?.data?.toInt() ?: 0
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Returns null when the row is missing, its data is null or the JSON does not parse; type is
     * the same key that setFirstTimePlayInDate writes under.
     */
    suspend fun getFirstTimePlayInDate(type: String): FirstTimePlayInDate? {
        val dataCache = getDao().getDataCache(type)
        return try {
            dataCache?.data?.let { json ->
                try {
                    Gson().fromJson<FirstTimePlayInDate>(json, FirstTimePlayInDateType().type)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    suspend fun getGenreListData(): List<Genre> {
        try {
            val dataCache = getDao().getDataCache("genre") ?: return emptyList()
            return dataCache.data?.let { json ->
                try {
                    Gson().fromJson<List<Genre>>(json, GenreListType().type)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            } ?: emptyList()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return emptyList()
    }

    suspend fun getHomepageData(): List<HomeItem> {
        try {
            val dataCache = getDao().getDataCache("homepage") ?: return emptyList()
            return dataCache.data?.let { json ->
                try {
                    Gson().fromJson<List<HomeItem>>(json, HomeItemListType().type)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            } ?: emptyList()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return emptyList()
    }

    suspend fun getLastUserRate(): Int {
        try {
            val rate = getDao().getDataCache("user_rate")?.data
            // Blank or missing values give 0, and non-numeric text is caught below, which also
            // gives 0.
            if (!rate.isNullOrBlank()) {
                return rate.toInt()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 0
    }

    suspend fun getSearchRecently(): List<String> {
        try {
            val dataCache = getDao().getDataCache("search") ?: return arrayListOf<String>()
            return dataCache.data?.let { json ->
                try {
                    Gson().fromJson<List<String>>(json, SearchListType().type)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            } ?: arrayListOf<String>()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return arrayListOf<String>()
    }

    suspend fun setGenreListData(genres: List<Genre>): Long {
        // If toJson2 yields null, nothing is written and -1 is returned; otherwise the result is
        // whatever the DAO insert returns.
        val json = genres.toJson2() ?: return -1L
        return getDao().insertDataCache(
            DataCache(
                "genre",
                json
            )
        )
    }

    suspend fun setHomepageData(items: List<HomeItem>): Long {
        val json = items.toJson2() ?: return -1L
        return getDao().insertDataCache(
            DataCache(
                "homepage",
                json
            )
        )
    }

    suspend fun setFirstTimePlayInDate(type: String, time: Long, trial: Boolean = false) {
        try {
            val dataCache = DataCache(type, FirstTimePlayInDate(time, trial).toJson2())
            getDao().insertDataCache(dataCache)
        } catch (e: Exception) {
        }
    }

    /**
     * Null or blank queries write nothing and return -1. Otherwise the trimmed query moves to the
     * front without a duplicate: a stored [a, b, c, d, e] with " c " becomes [c, a, b, d, e], and
     * "f" becomes [f, a, b, c, d].
     */
    suspend fun setSearchRecently(query: String?) : Long {
        return if (!query.isNullOrBlank()) {
            val text = query.trim()
            val searchRecently = getSearchRecently()
            val args = searchRecently.toMutableList()
            if (args.contains(text)) {
                args.remove(text)
            }
            args.add(0, text)
            // Keep only the five most recent queries, newest first
            val str = (if (args.size > 5) args.subList(0, 5) else args).toJson2()
            getDao().insertDataCache(DataCache("search", str))
        } else -1L
    }

    suspend fun setLastUserRate(data: Int) {
        getDao().insertDataCache(DataCache("user_rate", data.toString()))
    }

    companion object {
        @Volatile
        private var instance: DataCacheRepository? = null

        fun getInstance(): DataCacheRepository =
            instance ?: synchronized(this) {
                instance ?: DataCacheRepository().also { instance = it }
            }
    }
}
