/*
 * Sends an emoji reaction to a message through the repository.
 */
package com.torveno.ui.chat

import com.torveno.data.MessageDto

internal suspend fun ChatActivity.submitReactionResult(
    msgId: Long,
    emoji: String
): Result<Pair<MessageDto, Long>> =
    repo.reactToMessage(msgId, emoji)
