/*
 * Robolectric tests for audio duration text, image downscaling before upload and EXIF orientation
 * fixing, all working on JPEG files written into the app cache. size reads dimensions with
 * inJustDecodeBounds, so only the header of each result is decoded.
 */
package com.torveno.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MediaFilesTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Writes a blank bitmap of the given size as a quality-90 JPEG and returns the file.
     */
    private fun jpeg(name: String, w: Int, h: Int) = File(app.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    private fun size(f: File) = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        .also { BitmapFactory.decodeFile(f.path, it) }.let { it.outWidth to it.outHeight }

    @Test
    fun audioDurationFormat() {
        // Seconds show as minutes:seconds with two-digit seconds; minutes do not roll into hours
        // (3600 gives 60:00) and a negative value gives 0:00.
        assertEquals("0:05", AudioDurationHelper.format(5))
        assertEquals("1:15", AudioDurationHelper.format(75))
        assertEquals("60:00", AudioDurationHelper.format(3600))
        assertEquals("0:00", AudioDurationHelper.format(-3))
    }

    @Test
    fun compressionScalesTheLongestSideDown() = runBlocking {
        val big = jpeg("big.jpg", 3200, 1000)
        // 3200 by 1000 comes back as 1600 by 500: the longest side is halved and the 16:5 ratio
        // kept.
        assertEquals(1600 to 500, size(ImageCompressor.prepareForUpload(app, Uri.fromFile(big), true)))
        val small = jpeg("small.jpg", 30, 20)
        // A 30 by 20 image needs no scaling, and with false the returned file has identical bytes
        // to the source.
        assertArrayEquals(small.readBytes(), ImageCompressor.prepareForUpload(app, Uri.fromFile(small), false).readBytes())
    }

    @Test
    fun orientationWritesAnUprightCopy() {
        val turned = jpeg("p.jpg", 40, 20)
        ExifInterface(turned).apply {
            // ROTATE_90 on a 40 by 20 image means it displays as 20 by 40.
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        val upright = ImageOrientation.normalizeFile(turned)
        // The upright copy gets an orient_ prefix, swapped dimensions and no orientation tag left.
        assertEquals("orient_p.jpg", upright.name)
        assertEquals(20 to 40, size(upright))
        assertEquals(ExifInterface.ORIENTATION_UNDEFINED,
            ExifInterface(upright).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED))
        val plain = jpeg("q.jpg", 40, 20)
        // A file without an orientation tag comes back as the same object, with no copy made.
        assertSame(plain, ImageOrientation.normalizeFile(plain))
    }
}
