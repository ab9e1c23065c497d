/*
 * Turns a picked video into a cache file ready for upload, either copied as-is or re-encoded to
 * H.264/AAC at a fixed low bitrate. prepareForUpload reads the duration first and rejects clips
 * that are too long or unreadable. It then copies or transcodes, and deletes and rejects any
 * result over the size cap. Transcoding runs on the main thread through a Media3 Transformer,
 * whose listener resumes a suspended coroutine via the shared main-thread handler.
 */
package com.torveno.util

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

object VideoCompressor {
    const val MAX_DURATION_SEC = 90
    private const val VIDEO_BITRATE = 700_000
    /**
     * 20 MiB, i.e. 20,971,520 bytes, checked after either copying or transcoding.
     */
    private const val MAX_OUTPUT_BYTES = 20 * 1024 * 1024

    /**
     * Reads the duration in milliseconds and truncates it to whole seconds, so 90,999 ms gives 90
     * and passes the limit. Missing or non-numeric metadata gives 0. The retriever is released
     * even when setDataSource throws, and that exception reaches the caller.
     */
    fun durationSec(context: Context, uri: Uri): Int {
        val r = MediaMetadataRetriever()
        return try {
            r.setDataSource(context, uri)
            (r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L) / 1000L
        } finally {
            r.release()
        }.toInt()
    }

    suspend fun prepareForUpload(
        context: Context,
        uri: Uri,
        compress: Boolean,
    ): File {
        val appContext = context.applicationContext
        return withContext(Dispatchers.IO) {
            val durationSec = durationSec(appContext, uri)
            if (durationSec > MAX_DURATION_SEC) {
                throw IllegalArgumentException("Vídeo muito longo (máx. 90s)")
            }
            // Zero also covers clips shorter than one second, since the division truncates.
            if (durationSec <= 0) {
                throw IllegalArgumentException("Não foi possível ler o vídeo")
            }

            // Only the oversize branches delete this file; on success it is returned to the
            // caller.
            val output = File(context.cacheDir, "upload_video_${System.currentTimeMillis()}.mp4")
            if (!compress) {
                copyUri(appContext, uri, output)
                if (output.length() > MAX_OUTPUT_BYTES) {
                    output.delete()
                    throw IllegalArgumentException("Vídeo muito grande. Ative “Reduzir qualidade”.")
                }
                return@withContext output
            }

            // The Transformer is built, started and cancelled on the main thread. Immediate avoids
            // a redispatch when the code is already there, and the IO context resumes once the
            // export finishes.
            withContext(Dispatchers.Main.immediate) {
                transcodeOnMainThread(appContext, uri, output)
            }
            if (output.length() > MAX_OUTPUT_BYTES) {
                output.delete()
                throw IllegalArgumentException("Vídeo ainda grande. Tente um clipe mais curto.")
            }
            output
        }
    }

    private suspend fun transcodeOnMainThread(context: Context, uri: Uri, out: File) {
        suspendCancellableCoroutine { cont ->
            val edited = EditedMediaItem.Builder(MediaItem.fromUri(uri)).build()
            val encoderFactory = DefaultEncoderFactory.Builder(context)
                .setRequestedVideoEncoderSettings(
                    VideoEncoderSettings.Builder()
                        .setBitrate(VIDEO_BITRATE)
                        .build(),
                )
                .build()
            val transformer = Transformer.Builder(context)
                .setEncoderFactory(encoderFactory)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .addListener(object : Transformer.Listener {
                    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                        mainHandler.post {
                            // The isActive guard skips resuming a continuation that was already
                            // cancelled.
                            if (cont.isActive) cont.resume(Unit)
                        }
                    }

                    override fun onError(
                        composition: Composition,
                        exportResult: ExportResult,
                        exportException: ExportException,
                    ) {
                        mainHandler.post {
                            if (cont.isActive) cont.resumeWithException(exportException)
                        }
                    }
                })
                .build()

            transformer.start(edited, out.absolutePath)
            // Cancellation may arrive on another thread, so the cancel call is posted to the main
            // thread where the Transformer was started.
            cont.invokeOnCancellation {
                mainHandler.post { transformer.cancel() }
            }
        }
    }

    /**
     * Shared by the listener and the cancellation handler; it is initialised with the object,
     * before any of its methods run.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun copyUri(context: Context, uri: Uri, out: File) {
        // A null stream from the resolver becomes the same unreadable-video error used for a zero
        // duration.
        context.contentResolver.openInputStream(uri)?.use { input ->
            out.outputStream().use { output -> input.copyTo(output) }
        } ?: throw IllegalArgumentException("Não foi possível ler o vídeo")
    }
}
