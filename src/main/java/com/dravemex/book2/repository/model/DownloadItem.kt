/*
 * Describes one downloadable file under a parent id and sub id, with its url, target file, status
 * and progress counters. The primary constructor takes only id. The secondary constructor passes
 * id 0 and then sets the body properties. So equals, hashCode, copy and toString from the data
 * class use only id.
 */
package com.dravemex.book2.repository.model

import com.dravemex.book2.common.constants.DownloadStatus

import java.io.Serializable
import java.util.Date

data class DownloadItem (
        var id: Long
) : Serializable {
        /**
         * If omitted, state is DownloadStatus.none and updated is the current epoch time in
         * milliseconds at the moment of the call.
         */
        constructor(parentId: String, subId: String, name: String?, title: String?, url: String?, file: String?, state: String? = DownloadStatus.none, type: String?, updated: Long? = Date().time): this(0) {
                this.parentId = parentId
                this.subId = subId
                this.name = name
                this.title = title
                this.url = url
                this.file = file
                this.state = state
                this.type = type
                this.updated = updated
        }
        var parentId: String = ""
        var subId: String = ""
        var name: String? = null
        var title: String? = null
        var url: String? = null
        var file: String? = null
        var state: String? = DownloadStatus.none
        var type: String? = null
        var updated: Long? = Date().time
        var selected = -1
        var downloadId: Long? = null

        var fileDownloaded = 0L
        var fileSize = 0L
}
