/*
 * A process-wide singleton that forwards audio-table calls to AudioDao.
 */
package com.dravemex.book2.repository.db

import com.dravemex.book2.common.constants.DownloadStatus

class AudioRepo private constructor() {
    /**
     * lazy defers opening the database until the first call rather than at construction.
     */
    private val dao: AudioDao by lazy { AppDatabase.getDatabase()!!.getAudioDao() }

    suspend fun countAll() = dao.countAll()
    /**
     * Moves every audio in the downloading state back to waiting and returns how many rows
     * changed.
     */
    suspend fun resetDownloading() = dao.updateDownloadState(DownloadStatus.downloading, DownloadStatus.waiting)
    suspend fun countByBookId(bookId: String) = dao.countByBookId(bookId)
    suspend fun deleteByBookId(bookId: String) = dao.deleteByBookId(bookId)
    suspend fun getAudiosByBookId(bookId: String) = dao.getAudiosByBookId(bookId)
    suspend fun getAudio(bookId: String, index: Int) = dao.getAudio(bookId, index)

    suspend fun updateAudioPath(bookId: String, index: Int, path: String) =
        dao.updateAudioPath(bookId, index, path)

    suspend fun updateAudioDownloadState(bookId: String, index: Int, state: String) =
        dao.updateAudioDownloadState(bookId, index, state)

    companion object {
        @Volatile
        private var INSTANCE: AudioRepo? = null

        fun getInstance(): AudioRepo {
            // Double-checked locking on the companion object ensures that concurrent first calls
            // create only one AudioRepo.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AudioRepo().also { INSTANCE = it }
            }
        }
    }
}
