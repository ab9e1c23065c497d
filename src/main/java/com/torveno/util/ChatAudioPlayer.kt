package com.torveno.util

import android.media.AudioAttributes
import android.media.MediaPlayer

/**
 * One shared player for chat audio messages; only one message plays at a time. Used from the
 * main thread.
 */
object ChatAudioPlayer {

    private var player: MediaPlayer? = null
    private var prepared = false
    private var onStateChanged: (() -> Unit)? = null

    /** Id of the message playing (or preparing), -1 when idle. */
    var playingMessageId: Long = -1L
        private set

    /** Last message whose row showed playback, so it can be switched back to the play icon. */
    var lastUiMessageId: Long = -1L
        private set

    val durationMs: Int
        get() = if (prepared) player?.duration ?: 0 else 0

    val currentPositionMs: Int
        get() = if (prepared) player?.currentPosition ?: 0 else 0

    fun setOnStateChanged(callback: () -> Unit) {
        onStateChanged = callback
    }

    fun isPlaying(messageId: Long): Boolean = messageId != -1L && messageId == playingMessageId

    /** Tapping the playing message stops it; any other message replaces it. */
    fun toggle(messageId: Long, url: String) {
        // A second tap on the same message stops it instead of restarting it.
        if (messageId == playingMessageId) {
            stop()
            return
        }
        stop()
        val mp = MediaPlayer()
        // The player is stored before setup, so stop() in the catch also releases a player that
        // failed to set up.
        player = mp
        playingMessageId = messageId
        lastUiMessageId = messageId
        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
            )
            mp.setDataSource(url)
            mp.setOnPreparedListener {
                prepared = true
                it.start()
                onStateChanged?.invoke()
            }
            // Completion and errors both release the player and reset playingMessageId to -1.
            mp.setOnCompletionListener { stop() }
            mp.setOnErrorListener { _, _, _ ->
                stop()
                true
            }
            mp.prepareAsync()
        } catch (_: Exception) {
            stop()
            return
        }
        // Notifies while still preparing, so the row can already show playback.
        onStateChanged?.invoke()
    }

    /** Stops and releases the player; nothing plays afterwards. */
    fun stop() {
        // Calling it while idle does nothing, and no state callback fires.
        val mp = player ?: return
        player = null
        prepared = false
        playingMessageId = -1L
        runCatching { mp.stop() }
        mp.release()
        onStateChanged?.invoke()
    }
}
