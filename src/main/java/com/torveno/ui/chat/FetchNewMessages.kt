/*
 * Fetches this contact's messages from the repository, passing lastMessageId and the reaction
 * cursor PrefsManager stores for the contact.
 */
package com.torveno.ui.chat

import com.torveno.data.MessageFetchResult
import com.torveno.data.PrefsManager

internal suspend fun ChatActivity.fetchNewMessages(): Result<MessageFetchResult> =
    repo.fetchMessages(contactId, lastMessageId, PrefsManager.getReactionCursor(contactId))
