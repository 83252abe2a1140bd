/*
 * Copies one chapter's fields from Book and Audio into a MediaMetadataCompat.Builder that the
 * caller owns and builds; nothing is returned.
 */
package com.dravemex.book2.player

import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import com.dravemex.book2.repository.model.Audio
import com.dravemex.book2.repository.model.Book

/**
 * Fills the metadata of one chapter of [book]. The chapter's duration is left to the player.
 */
internal fun fillMetadata(builder: MediaMetadataCompat.Builder, book: Book, audio: Audio) {
    builder.apply {
        // A media id is the book id followed by the audio index (PlaylistAdapter.updateSelection).
        putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, book.id + audio.index)
        // Stored under a plain key so readers get the book without splitting the media id.
        putString("bookId", book.id)
        // The track number is the chapter's window index in the playlist (saved as the resume index).
        putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, audio.index.toLong())
        putString(MediaMetadataCompat.METADATA_KEY_TITLE, audio.name)
        putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, audio.name)
        putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, book.title)
        putString(MediaMetadataCompat.METADATA_KEY_ARTIST, book.author)
        putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, book.image)
        // A downloaded chapter plays from its local file, any other from its URL.
        val downloaded = !audio.file.isNullOrBlank()
        putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, if (downloaded) audio.file else audio.audio)
        // Setting the download status also gives the description an extras bundle, into which
        // PlaylistBuilder copies this metadata for the session.
        putLong(
            MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS,
            if (downloaded) MediaDescriptionCompat.STATUS_DOWNLOADED else MediaDescriptionCompat.STATUS_NOT_DOWNLOADED
        )
    }
}
