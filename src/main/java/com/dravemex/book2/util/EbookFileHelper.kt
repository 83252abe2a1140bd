/*
 * Derives the local file for a book's ebook from its id and download url. getEbookFile puts it in
 * an ebooks folder under filesDir. getTempEbookFile puts the same name plus .tmp in cacheDir. Both
 * return null when getFileName does.
 */
package com.dravemex.book2.util

import android.content.Context
import java.io.File

/**
 * Names a book's ebook file: "<bookId>.<extension of the ebook url>" under files/ebooks. The
 * download is written to a ".tmp" copy in the cache directory first.
 */
object EbookFileHelper {

    private fun getFileName(bookId: String, ebookUrl: String?): String? {
        // Without an id or an ebook url there is nothing to name.
        if (bookId.isBlank() || ebookUrl.isNullOrBlank()) return null
        // The extension is kept so the reader can tell the format, e.g. ".../book.epub?x=1" gives
        // "epub".
        val path = ebookUrl.substringBefore("?").substringAfterLast("/")
        // A last segment without a dot gives no extension. For example, ".../download?id=7" gives
        // "download", and the file is then named by the id alone.
        val extension = if (path.contains(".")) path.substringAfterLast(".") else ""
        return if (extension.isBlank()) bookId else "$bookId.$extension"
    }

    fun getEbookFile(context: Context, bookId: String, ebookUrl: String?): File? {
        val name = getFileName(bookId, ebookUrl) ?: return null
        val directory = File(context.filesDir, "ebooks")
        // Creates the folder on every call, so the caller can write straight to the file. An
        // existing folder is left as it is.
        directory.mkdirs()
        return File(directory, name)
    }

    fun getTempEbookFile(context: Context, bookId: String, ebookUrl: String?): File? {
        val name = getFileName(bookId, ebookUrl) ?: return null
        return File(context.cacheDir, "$name.tmp")
    }
}
