package com.torveno.ui.chat

/**
 * A full replace starts from zero; otherwise only messages newer than the cache's highest id are
 * requested.
 */
internal suspend fun ChatActivity.syncSinceId(fullReplace: Boolean): Long {
    if (fullReplace) return 0L
    return com.torveno.data.MessageCache.getMaxMessageId(contactId)
}
