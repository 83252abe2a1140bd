package com.dravemex.book2.repository.db

import com.dravemex.book2.repository.model.DownloadItem

/**
 * Every member suspends, so callers must run inside a coroutine. Lookups return null when no
 * row matches.
 */
interface DownloadDao {

    suspend fun insertDownload(download: DownloadItem): Long

    suspend fun deleteDownload(download: DownloadItem): Int

    suspend fun updateDownloadState(id: Long?, state: String, downloadId: Long): Int

    suspend fun getDownloadItemByParentId(parentId: String?): DownloadItem?

    suspend fun getDownloadItemByParentIdAndSubId(parentId: String?, subId: String?): DownloadItem?

    suspend fun deleteDownloadsByParentId(parentId: String?): Int

    suspend fun getDownloadPage(page: Int, pageSize: Int): MutableList<DownloadItem>

    suspend fun countDownloads(): Int

    suspend fun resetDownloads(state: String?): Int

    suspend fun getNextDownloadItem(): DownloadItem?
}
