package com.dravemex.book2.common.constants

/**
 * The getters always return non-null strings even though their type allows null.
 */
object DownloadStatus {
    private const val DONE_STATUS = "done"
    private const val DOWNLOADING_STATUS = "downloading"
    private const val NONE_STATUS = "none"
    private const val WAITING_STATUS = "waiting"

    fun getDone(): String? {
        return DONE_STATUS
    }

    fun getDownloading(): String? {
        return DOWNLOADING_STATUS
    }

    fun getNone(): String? {
        return NONE_STATUS
    }

    fun getWaiting(): String? {
        return WAITING_STATUS
    }
}
