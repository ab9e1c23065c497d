/*
 * Chooses the id to sync from: 0 for a full replace, otherwise the highest cached id.
 */
package com.torveno.ui.chat

import com.torveno.data.MessageCache

internal suspend fun ChatActivity.syncSinceId(fullReplace: Boolean): Long {
    if (fullReplace) return 0L
    return MessageCache.getMaxMessageId(contactId)
}
