/*
 * Models a book with its audio tracks, ebook downloads, listening position and display state.
 * Identity rests on id alone, so equals, hashCode and toString ignore every other field.
 */
package com.dravemex.book2.repository.model

import java.io.Serializable
import java.util.Date

const val TABLE_BOOK = "book"

data class Book(
        var id: String
) : Serializable {
    var title: String = ""

    var author: String? = ""

    var image: String? = ""

    var description: String? = ""

    var bookmarked: Int? = 0

    /**
     * -1 marks no saved position, here and for the audio index below.
     */
    var listeningCurrentDuration: Long? = -1

    var listeningAudioIndex: Long? = -1

    var audios: List<Audio>? = null

    var ebook: String? = null

    var ebookDownloads: List<DownloadModel>? = null

    var genres: List<String>? = null

    var duration: Long = 0

    var downloadState: String? = null

    /**
     * Set to the current epoch-millisecond time when the object is created.
     */
    var updated: Long? = Date().time

    var rating: Rating? = null

    var selected: Int = 0

    /**
     * Gives an empty id, so all books built this way compare equal to each other.
     */
    constructor(): this(id = "")

    constructor(id: String, title: String) : this(id) {
        this.title = title
    }

    /**
     * Copies every field into a new Book, but list and rating references are shared, so changing a
     * shared Audio or Rating shows in both copies.
     */
    fun copy(): Book {
        val book = Book(id, title)
        book.author = author
        book.description = description
        book.image = image
        book.bookmarked = bookmarked
        book.listeningAudioIndex = listeningAudioIndex
        book.listeningCurrentDuration = listeningCurrentDuration
        book.audios = audios
        book.ebook = ebook
        book.ebookDownloads = ebookDownloads
        book.genres = genres
        book.duration = duration
        book.downloadState = downloadState
        book.updated = updated
        book.rating = rating
        book.selected = selected
        return book
    }

    override fun equals(other: Any?): Boolean {
        return other != null && other is Book && this.id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        return "Book(id=$id)"
    }

}
