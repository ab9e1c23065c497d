package com.torveno.ui.chat

import kotlin.Pair

/**
 * On success the pair holds the updated message and a Long returned by the repository.
 */
internal suspend fun ChatActivity.submitReactionResult(
    msgId: Long,
    emoji: String
): Result<Pair<com.torveno.data.MessageDto, Long>> =
    repo.reactToMessage(msgId, emoji)
