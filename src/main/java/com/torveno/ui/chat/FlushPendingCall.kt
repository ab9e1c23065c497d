/*
 * Tries once to send a pending outbound message with the activity's repository, returning a Result
 * holding a MessageDto.
 */
package com.torveno.ui.chat

import com.torveno.data.MessageDto
import com.torveno.data.PendingOutboundMessage
import com.torveno.sync.OutboundMessageSender

class FlushPendingCall(
    private val entry: PendingOutboundMessage,
    private val activity: ChatActivity,
) {
    suspend fun run(): Result<MessageDto> = OutboundMessageSender.trySend(entry, activity.repo)
}
