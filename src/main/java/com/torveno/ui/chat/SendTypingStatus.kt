/*
 * Reports typing status for the open contact through the repository.
 */
package com.torveno.ui.chat

internal suspend fun ChatActivity.sendTypingStatus() {
    repo.sendTyping(contactId)
}
