/*
 * Declares the download string constant, exposed to Java as DownloadItemKt.
 */
@file:JvmName("DownloadItemKt")

package com.dravemex.book2.repository.model

const val TABLE_DOWNLOAD = "download"
