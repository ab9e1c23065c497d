package com.torveno.data

/** Fetch result: messages, contact typing / presence state and reaction patches. */
data class MessageFetchResult(
    val messages: List<MessageDto>,
    val contactTyping: Boolean = false,
    val contactPresence: ContactPresenceDto? = null,
    val reactionPatches: List<ReactionPatchDto> = emptyList(),
    val maxReactionEventId: Long = 0,
)
