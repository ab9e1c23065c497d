package com.torveno.util

import com.torveno.data.MessageDto

/** Distingue fotos e vídeos pelos tipos e nomes de arquivo no chat. */
object MediaKind {

    fun isVideoFilename(filename: String): Boolean {
        // A "vid_" prefix or an ".mp4" extension (any case) counts as video.
        return filename.startsWith("vid_") || filename.endsWith(".mp4", ignoreCase = true)
    }

    /**
     * For single_view messages, the kind comes from the filename inside the payload.
     */
    fun isVideoMessage(msg: MessageDto): Boolean = when (msg.message_type) {
        "video" -> true
        "single_view" -> isVideoFilename(SingleViewPayload.parse(msg.content).filename)
        else -> false
    }
}
