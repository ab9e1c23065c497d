/*
 * Grabs one preview bitmap from a video given as a Uri, a File or a string path, returning null
 * for other source types or on any exception.
 */
package com.torveno.util

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File

object VideoThumbnailHelper {
    fun loadFrame(context: Context, source: Any): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            when (source) {
                is Uri -> retriever.setDataSource(context, source)
                is File -> retriever.setDataSource(source.absolutePath)
                is String -> retriever.setDataSource(source, emptyMap())
                else -> return null
            }
            // The time is in microseconds, so this asks for the sync frame nearest to one second.
            retriever.getFrameAtTime(1_000_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } catch (e: Exception) {
            null
        } finally {
            retriever.release()
        }
    }
}
