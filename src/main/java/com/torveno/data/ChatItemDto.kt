/*
 * Describes one conversation row: contact, status, last message and unread count.
 */
package com.torveno.data

/**
 * Unread count defaults to zero when absent.
 */
data class ChatItemDto(
    val id: Int,
    val nickname: String,
    val profile_pic: String? = null,
    val status: String,
    val last_message: String? = null,
    val last_timestamp: String? = null,
    val unread_count: Int = 0
)
