/*
 * Holds one chat message and derives its single-view duration and whether it is still an unsent
 * local message.
 */
package com.torveno.data

import com.torveno.util.SingleViewPayload

data class MessageDto(
    val id: Long,
    val sender_id: Int,
    val receiver_id: Int,
    val content: String,
    val media_url: String? = null,
    val message_type: String,
    val link_preview: LinkPreviewDto? = null,
    val timestamp: String,
    val is_read: Int = 0,
    val is_delivered: Int = 0,
    val sender_nickname: String? = null,
    val upload_progress: Int? = null,
    val pending_send: Boolean = false,
    val reply_to_id: Long? = null,
    val reply: MessageReplyDto? = null,
    val audio_duration_sec: Int? = null,
    val view_seconds: Int? = null,
    val reactions: List<MessageReactionAgg>? = null,
) {
    /**
     * A positive view_seconds wins; null, zero or negative falls back to parsing the duration from
     * content.
     */
    fun singleViewSeconds(): Int =
        view_seconds?.takeIf { it > 0 }
            ?: SingleViewPayload.parse(content).viewSeconds

    /**
     * True for a flagged send or a negative id without upload progress; MessageCache never
     * persists such messages.
     */
    fun isPendingOutbound(): Boolean =
        pending_send || (id < 0 && upload_progress == null)
}
