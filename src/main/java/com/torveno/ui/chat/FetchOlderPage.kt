/*
 * Loads a page of this contact's messages from MessageCache, relative to the given oldest value.
 */
package com.torveno.ui.chat

import com.torveno.data.MessageCache
import com.torveno.data.MessageDto

internal suspend fun ChatActivity.fetchOlderPage(oldest: Long): List<MessageDto> =
    MessageCache.getOlderPage(contactId, oldest)
