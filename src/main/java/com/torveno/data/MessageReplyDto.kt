package com.torveno.data

/** Snapshot da mensagem respondida. */
data class MessageReplyDto(
    val id: Long,
    val sender_id: Int,
    val sender_nickname: String? = null,
    val message_type: String,
    val content: String
)
