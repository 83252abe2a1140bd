// Stand-in for com.github.dhaval2404.imagepicker.ImagePicker (dhaval2404 ImagePicker, served only
// from JitPack). The builder keeps the options the caller sets (square crop, maximum file size in
// KB, maximum width/height, gallery or camera) and start() opens ImagePickerActivity for a result
// with them; that activity lets the system pick the image and hands back the processed file, which
// getFile(data) returns. A failure comes back as RESULT_ERROR.
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Intent
import java.io.File

open class ImagePicker {
    companion object {
        const val REQUEST_CODE = 2404
        const val RESULT_ERROR = 64

        internal const val EXTRA_IMAGE_PROVIDER = "extra.image_provider"
        internal const val EXTRA_CROP_SQUARE = "extra.crop_square"
        internal const val EXTRA_IMAGE_MAX_SIZE = "extra.image_max_size"
        internal const val EXTRA_MAX_WIDTH = "extra.max_width"
        internal const val EXTRA_MAX_HEIGHT = "extra.max_height"
        internal const val EXTRA_FILE_PATH = "extra.file_path"
        internal const val EXTRA_ERROR = "extra.error"

        internal const val PROVIDER_GALLERY = "gallery"
        internal const val PROVIDER_CAMERA = "camera"

        @JvmStatic
        fun with(activity: Activity): Builder = Builder(activity)

        /** The picked and processed image file, or null when the result carries none. */
        @JvmStatic
        fun getFile(data: Intent?): File? {
            val path = data?.getStringExtra(EXTRA_FILE_PATH) ?: return null
            return File(path)
        }
    }

    class Builder(private val activity: Activity) {
        /**
         * Gallery is the default here; the library, when neither galleryOnly nor cameraOnly is
         * called, instead shows a dialog that lets the user choose gallery or camera.
         */
        private var provider = PROVIDER_GALLERY
        private var cropSquare = false
        private var maxSizeKb = 0L
        private var maxWidth = 0
        private var maxHeight = 0

        /** Crops the picked image to a centred square. */
        fun cropSquare(): Builder {
            cropSquare = true
            return this
        }

        /** The result file is compressed to at most [maxSize] KB. */
        fun compress(maxSize: Int): Builder {
            maxSizeKb = maxSize.toLong()
            return this
        }

        /** The result is scaled down to fit within [width] x [height] pixels. */
        fun maxResultSize(width: Int, height: Int): Builder {
            maxWidth = width
            maxHeight = height
            return this
        }

        fun galleryOnly(): Builder {
            provider = PROVIDER_GALLERY
            return this
        }

        fun cameraOnly(): Builder {
            provider = PROVIDER_CAMERA
            return this
        }

        fun start() {
            start(REQUEST_CODE)
        }

        fun start(reqCode: Int) {
            val intent = Intent(activity, ImagePickerActivity::class.java)
                .putExtra(EXTRA_IMAGE_PROVIDER, provider)
                .putExtra(EXTRA_CROP_SQUARE, cropSquare)
                .putExtra(EXTRA_IMAGE_MAX_SIZE, maxSizeKb)
                .putExtra(EXTRA_MAX_WIDTH, maxWidth)
                .putExtra(EXTRA_MAX_HEIGHT, maxHeight)
            activity.startActivityForResult(intent, reqCode)
        }
    }
}
