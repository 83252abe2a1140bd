// Stand-in for com.github.dhaval2404.imagepicker.ImagePickerActivity (dhaval2404 ImagePicker,
// served only from JitPack); it must be declared in the app's manifest, as the library's own
// manifest would. It has no UI: it asks the system for an image (ACTION_GET_CONTENT image/* for
// the gallery; ACTION_IMAGE_CAPTURE for the camera, whose result is the camera app's preview
// bitmap, since there is no FileProvider to receive a full-size photo), then crops it to a centred
// square if asked, scales it down to the maximum width/height, writes it as JPEG to the cache
// folder at the highest quality that keeps it within the size limit, and returns the file
// (ImagePicker.getFile). A cancelled pick returns RESULT_CANCELED; a failure returns
// ImagePicker.RESULT_ERROR with the message under EXTRA_ERROR.
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ImagePickerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        val camera = intent.getStringExtra(ImagePicker.EXTRA_IMAGE_PROVIDER) == ImagePicker.PROVIDER_CAMERA
        val pick = if (camera) {
            Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        } else {
            Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        }
        try {
            startActivityForResult(pick, PICK_REQUEST)
        } catch (e: ActivityNotFoundException) {
            finishWithError("No app found to pick an image")
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != PICK_REQUEST) return
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        try {
            val source = readBitmap(data) ?: return finishWithError("Failed to read the picked image")
            val file = writeResult(source)
            setResult(RESULT_OK, Intent().setData(Uri.fromFile(file))
                .putExtra(ImagePicker.EXTRA_FILE_PATH, file.absolutePath))
            finish()
        } catch (e: Exception) {
            finishWithError(e.message ?: e.toString())
        }
    }

    private fun readBitmap(data: Intent?): Bitmap? {
        val uri = data?.data
        if (uri != null) {
            // Decode at the smallest power-of-two subsampling that still covers the size limit.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            val options = BitmapFactory.Options().apply {
                inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight)
            }
            return contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        }
        @Suppress("DEPRECATION")
        return data?.extras?.get("data") as? Bitmap
    }

    private fun sampleSize(width: Int, height: Int): Int {
        val maxWidth = intent.getIntExtra(ImagePicker.EXTRA_MAX_WIDTH, 0)
        val maxHeight = intent.getIntExtra(ImagePicker.EXTRA_MAX_HEIGHT, 0)
        if (maxWidth <= 0 || maxHeight <= 0 || width <= 0 || height <= 0) return 1
        var sample = 1
        while (width / (sample * 2) >= maxWidth && height / (sample * 2) >= maxHeight) sample *= 2
        return sample
    }

    private fun writeResult(source: Bitmap): File {
        var bitmap = source
        // The square is cut from the centre at once, with no screen; the library instead opens
        // uCrop so the user can move and resize the square crop before it is saved.
        if (intent.getBooleanExtra(ImagePicker.EXTRA_CROP_SQUARE, false)) {
            val side = minOf(bitmap.width, bitmap.height)
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
        }
        val maxWidth = intent.getIntExtra(ImagePicker.EXTRA_MAX_WIDTH, 0)
        val maxHeight = intent.getIntExtra(ImagePicker.EXTRA_MAX_HEIGHT, 0)
        if (maxWidth > 0 && maxHeight > 0 && (bitmap.width > maxWidth || bitmap.height > maxHeight)) {
            val scale = minOf(maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
            val width = maxOf(1, (bitmap.width * scale).toInt())
            val height = maxOf(1, (bitmap.height * scale).toInt())
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
        }
        val maxBytes = intent.getLongExtra(ImagePicker.EXTRA_IMAGE_MAX_SIZE, 0L) * 1024
        var quality = 100
        var bytes: ByteArray
        while (true) {
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            bytes = out.toByteArray()
            if (maxBytes <= 0 || bytes.size <= maxBytes || quality <= MIN_QUALITY) break
            quality -= QUALITY_STEP
        }
        val dir = File(cacheDir, "image_picker").apply { mkdirs() }
        val name = "IMG_" + SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(Date()) + ".jpg"
        val file = File(dir, name)
        file.writeBytes(bytes)
        return file
    }

    private fun finishWithError(message: String) {
        setResult(ImagePicker.RESULT_ERROR, Intent().putExtra(ImagePicker.EXTRA_ERROR, message))
        finish()
    }

    private companion object {
        const val PICK_REQUEST = 4101
        const val QUALITY_STEP = 10
        const val MIN_QUALITY = 10
    }
}
