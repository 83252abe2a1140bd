/*
 * Exposes four fixed download-status strings through read-only getters, each returning a private
 * constant, so every caller compares against one shared spelling.
 */
package com.dravemex.book2.common.constants

object DownloadStatus {
    private const val DONE_STATUS = "done"
    private const val DOWNLOADING_STATUS = "downloading"
    private const val NONE_STATUS = "none"
    private const val WAITING_STATUS = "waiting"

    val done: String get() {
        return DONE_STATUS
    }

    val downloading: String get() {
        return DOWNLOADING_STATUS
    }

    val none: String get() {
        return NONE_STATUS
    }

    val waiting: String get() {
        return WAITING_STATUS
    }
}
