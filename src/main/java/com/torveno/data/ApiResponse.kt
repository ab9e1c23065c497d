/*
 * Models the JSON reply that ApiClient.parse checks through success and error, with each endpoint
 * filling only the nullable fields it uses. T appears in no field, so the same fields are read
 * whatever T is.
 */
package com.torveno.data

data class ApiResponse<T>(
    val success: Boolean,
    val error: String? = null,
    val user: UserDto? = null,
    val chats: List<ChatItemDto>? = null,
    val messages: List<MessageDto>? = null,
    val pending: List<UserDto>? = null,
    val users: List<UserDto>? = null,
    val message: MessageDto? = null,
    val contact: UserDto? = null,
    val status: String? = null,
    val contact_typing: Boolean = false,
    val contact_presence: ContactPresenceDto? = null,
    val preview: LinkPreviewDto? = null,
    val reaction_patches: List<ReactionPatchDto>? = null,
    val max_reaction_event_id: Long = 0L
)
