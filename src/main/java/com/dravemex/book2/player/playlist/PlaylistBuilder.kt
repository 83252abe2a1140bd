package com.dravemex.book2.player.playlist

import android.support.v4.media.MediaMetadataCompat
import g.a.a.b.f1.q
import g.a.a.b.f1.t
import g.a.a.b.i1.l_2

/**
 * Converts a list of [MediaMetadataCompat] objects into one concatenated media source.
 */
fun List<MediaMetadataCompat>.toPlaylist(dataSourceFactory: l_2.a) = q().apply {
    // One entry per metadata item is added, in list order.
    this@toPlaylist.forEach { mediaMetadata ->
        y(mediaMetadata.toMediaSource(dataSourceFactory))
    }
}

/**
 * Converts a [MediaMetadataCompat] object into a media source for its media URI,
 * tagged with its description after copying the metadata bundle into the description extras.
 */
fun MediaMetadataCompat.toMediaSource(dataSourceFactory: l_2.a) =
    t.b(dataSourceFactory).also {
        // This mutates the description's extras in place. If the description has no extras,
        // nothing is copied.
        description.extras?.putAll(bundle)
        it.b(description)
    }.a(getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI).toUri())
