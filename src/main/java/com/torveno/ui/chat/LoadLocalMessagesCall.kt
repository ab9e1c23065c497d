/*
 * Reads the current contact's recent cached messages for the UI from MessageCache.
 */
package com.torveno.ui.chat

import com.torveno.data.MessageCache
import com.torveno.data.MessageDto

class LoadLocalMessagesCall(private val activity: ChatActivity) {
    suspend fun run(): List<MessageDto> = MessageCache.getRecentForUi(activity.contactId)
}
