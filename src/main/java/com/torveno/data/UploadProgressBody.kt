/*
 * Streams a file as an OkHttp request body in 8192-byte chunks, calling onProgress with the
 * cumulative percent after each chunk and once more with 100 at the end. The length comes from the
 * file at the time contentLength is called.
 */
package com.torveno.data

import java.io.File
import java.io.FileInputStream

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.BufferedSink

class UploadProgressBody(
    private val file: File,
    private val mediaType: MediaType,
    private val onProgress: (Int) -> Unit
) : RequestBody() {

    override fun contentType(): MediaType = mediaType

    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        val buffer = ByteArray(8192)
        var uploaded = 0L
        FileInputStream(file).use { input ->
            var read: Int
            while (input.read(buffer).also { read = it } != -1) {
                sink.write(buffer, 0, read)
                uploaded += read
                // Multiplying before dividing keeps integer precision: 8192 of 20000 bytes gives
                // 40. A zero total gives 100, which avoids dividing by zero.
                val percent = if (total > 0) ((uploaded * 100) / total).toInt() else 100
                onProgress(percent.coerceIn(0, 100))
            }
        }
        // Runs even for an empty file, where the loop never reports; otherwise 100 may arrive
        // twice.
        onProgress(100)
    }
}
