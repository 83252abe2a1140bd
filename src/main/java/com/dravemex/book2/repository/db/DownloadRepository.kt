/*
 * Wraps the download DAO in one shared repository whose suspend methods pass their arguments
 * straight to the matching DAO query and return its result. The DAO is looked up on first use, so
 * the database must be ready by then. Insert checks for an existing row with the same parentId and
 * subId before writing, and reset hands the waiting status to the DAO's reset query.
 */
package com.dravemex.book2.repository.db

import com.dravemex.book2.common.constants.DownloadStatus
import com.dravemex.book2.repository.model.DownloadItem
import java.util.Date

class DownloadRepository {
    /**
     * Looked up on first access, not at construction, so getInstance can run before the database
     * exists; if getDatabase returns null here, the !! throws NullPointerException.
     */
    private val dao: DownloadDao by lazy {
        AppDatabase.getDatabase()!!.getDownloadDao()
    }

    suspend fun countAll(): Int {
        return dao.countDownloads()
    }

    suspend fun resetAll(): Int {
        return dao.resetDownloads(DownloadStatus.waiting)
    }

    suspend fun deleteItem(item: DownloadItem): Int {
        return dao.deleteDownload(item)
    }


    suspend fun findByParentId(parentId: String): DownloadItem? {
        return dao.getDownloadItemByParentId(parentId)
    }

    suspend fun deleteByParentId(parentId: String): Int {
        return dao.deleteDownloadsByParentId(parentId)
    }

    suspend fun findFirstItem(): DownloadItem? {
        return dao.getNextDownloadItem()
    }

    suspend fun listPage(page: Int, pageSize: Int): List<DownloadItem> {
        return dao.getDownloadPage(page, pageSize)
    }

    /**
     * Returns the id of an existing row with the same parentId and subId instead of writing a
     * duplicate, so callers get an id either way; any exception is printed and reported as -1.
     */
    suspend fun insert(item: DownloadItem): Long {
        return try {
            val existingItem = dao.getDownloadItemByParentIdAndSubId(item.parentId, item.subId)
            if (existingItem != null) {
                existingItem.id
            } else {
                // The epoch-millisecond timestamp is set only for new rows; a matched row keeps
                // its stored value.
                item.updated = Date().time
                dao.insertDownload(item)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            -1L
        }
    }

    suspend fun updateState(id: Long?, state: String, downloadId: Long): Int {
        return dao.updateDownloadState(id, state, downloadId)
    }

    companion object {
        @Volatile
        private var instance: DownloadRepository? = null

        fun getInstance(): DownloadRepository {
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the second check inside synchronized stops two threads from each building one.
            return instance ?: synchronized(this) {
                instance ?: DownloadRepository().also { instance = it }
            }
        }
    }
}
