/*
 * Fetches the contact's messages after a given point, together with its saved reaction cursor.
 */
package com.torveno.ui.chat

import com.torveno.data.MessageFetchResult
import com.torveno.data.PrefsManager

internal suspend fun ChatActivity.fetchSyncResult(after: Long): Result<MessageFetchResult> =
    repo.fetchMessages(contactId, after, PrefsManager.getReactionCursor(contactId))
