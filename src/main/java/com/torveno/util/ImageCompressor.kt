/*
 * Turns a picked content Uri into a file in the app cache that is ready to upload. The bytes are
 * copied, turned upright by ImageOrientation, and with compress they are downscaled in two stages:
 * power-of-two sampling at decode time, then exact scaling to MAX_SIDE_PX. The result is
 * re-encoded as JPEG. Intermediate files are deleted along the way, and the returned file is left
 * for the caller. All work runs on the IO dispatcher.
 */
package com.torveno.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ImageCompressor {
    private const val MAX_SIDE_PX = 1600
    private const val JPEG_QUALITY = 80

    /**
     * Copies the picked image into the cache, upright; with compress the longest side is scaled
     * down to MAX_SIDE_PX and re-encoded as JPEG.
     */
    suspend fun prepareForUpload(context: Context, uri: Uri, compress: Boolean): File =
        withContext(Dispatchers.IO) {
            val appContext = context.applicationContext
            // Files are named by the current time in milliseconds.
            val raw = File(appContext.cacheDir, "upload_${System.currentTimeMillis()}.jpg")
            appContext.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(raw).use { output -> input.copyTo(output) }
            } ?: throw IOException("Não foi possível ler a imagem")
            val upright = ImageOrientation.normalizeFile(raw)
            // normalizeFile may return a different file; the raw copy is removed only in that
            // case.
            if (upright != raw) raw.delete()
            if (!compress) return@withContext upright

            // This pass reads only the image size, without decoding pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(upright.absolutePath, bounds)
            var sample = 1
            // Sampling doubles while the sampled side would still be at least MAX_SIDE_PX, e.g. a
            // 5000 px side gives a sample of 2 (about 2500 px), while 3000 px stays at 1 because
            // 1500 would drop below 1600.
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE_PX) sample *= 2
            val decoded = BitmapFactory.decodeFile(
                upright.absolutePath,
                BitmapFactory.Options().apply { inSampleSize = sample }
            ) ?: return@withContext upright
            // Example: a 2500 px side gives a scale of 0.64 and ends at 1600 px. A side of 1600 or
            // less gives 1 or more and is not scaled.
            val scale = MAX_SIDE_PX.toFloat() / maxOf(decoded.width, decoded.height)
            val bitmap = if (scale < 1f) {
                Bitmap.createScaledBitmap(
                    decoded,
                    (decoded.width * scale).toInt().coerceAtLeast(1),
                    (decoded.height * scale).toInt().coerceAtLeast(1),
                    true
                )
            } else {
                decoded
            }
            // The separate "upload_c_" prefix keeps this file apart from the upright one, which is
            // deleted below.
            val out = File(appContext.cacheDir, "upload_c_${System.currentTimeMillis()}.jpg")
            FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
            // Both bitmaps are recycled once the JPEG is written. The scaled copy is recycled only
            // when it is a different object from the decoded one.
            if (bitmap !== decoded) bitmap.recycle()
            decoded.recycle()
            // The upright file is deleted only after the compressed file has been written; the
            // compressed file is what the caller gets.
            upright.delete()
            out
        }
}
