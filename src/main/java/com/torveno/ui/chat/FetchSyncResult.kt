package com.torveno.ui.chat

/**
 * Passes the stored reaction cursor with the message cursor so reactions are fetched along with
 * new messages.
 */
internal suspend fun ChatActivity.fetchSyncResult(after: Long): Result<com.torveno.data.MessageFetchResult> =
    repo.fetchMessages(contactId, after, com.torveno.data.PrefsManager.getReactionCursor(contactId))
