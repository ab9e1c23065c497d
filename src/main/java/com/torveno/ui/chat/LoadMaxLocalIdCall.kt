/*
 * Reads the highest cached message id for the current contact.
 */
package com.torveno.ui.chat

import com.torveno.data.MessageCache

class LoadMaxLocalIdCall(private val activity: ChatActivity) {
    suspend fun run(): Long = MessageCache.getMaxMessageId(activity.contactId)
}
