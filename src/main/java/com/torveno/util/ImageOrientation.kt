/*
 * Turns a photo whose EXIF orientation tag says it is rotated or mirrored into an upright JPEG
 * copy saved beside it. normalizeFile reads the tag, and matrixFor maps it to a rotate and/or
 * mirror matrix. The decoded bitmap is then redrawn through that matrix and saved. Upright photos,
 * undecodable files and any exception on the way all yield the original file.
 */
package com.torveno.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream

object ImageOrientation {

    /**
     * Returns an upright copy named orient_<name> next to the file when its EXIF says it is
     * rotated or mirrored; otherwise, or on any failure, the file itself.
     */
    fun normalizeFile(file: File): File {
        return try {
            // A missing tag reads as ORIENTATION_NORMAL, which matrixFor maps to null, so the file
            // is returned before any decoding.
            val matrix = matrixFor(
                ExifInterface(file.absolutePath).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
            ) ?: return file
            val source = BitmapFactory.decodeFile(file.absolutePath) ?: return file
            val upright = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
            val out = File(file.parentFile, "orient_" + file.name)
            FileOutputStream(out).use { upright.compress(Bitmap.CompressFormat.JPEG, 92, it) }
            // createBitmap can hand back source itself, so upright is recycled only when it is a
            // separate bitmap, and never twice.
            if (upright !== source) upright.recycle()
            source.recycle()
            out
        } catch (_: Exception) {
            file
        }
    }

    private fun matrixFor(orientation: Int): Matrix? {
        val m = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> m.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> m.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> m.postRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.postScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                // Post-multiplied, so the quarter turn is applied first and the mirror after it; a
                // 4000×3000 frame turns into 3000×4000 and is then flipped left to right.
                m.postRotate(90f)
                m.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                m.postRotate(270f)
                m.postScale(-1f, 1f)
            }
            else -> return null
        }
        return m
    }
}
