package com.dravemex.book2.player.playlist

import android.support.v4.media.MediaMetadataCompat
import androidx.core.net.toUri
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource

/**
 * Converts a list of [MediaMetadataCompat] objects into one concatenated media source.
 */
fun List<MediaMetadataCompat>.toPlaylist(dataSourceFactory: DataSource.Factory) = ConcatenatingMediaSource().apply {
    // One entry per metadata item is added, in list order.
    this@toPlaylist.forEach { mediaMetadata ->
        addMediaSource(mediaMetadata.toMediaSource(dataSourceFactory))
    }
}

/**
 * Converts a [MediaMetadataCompat] object into a media source for its media URI,
 * tagged with its description after copying the metadata bundle into the description extras.
 */
fun MediaMetadataCompat.toMediaSource(dataSourceFactory: DataSource.Factory) =
    ProgressiveMediaSource.Factory(dataSourceFactory).also {
        // This mutates the description's extras in place. If the description has no extras,
        // nothing is copied.
        description.extras?.putAll(bundle)
    }.createMediaSource(MediaItem.Builder().setUri(getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI).toUri()).setTag(description).build())
