package com.torveno.ui.chat

/**
 * Wraps the repository call with the activity's current contact.
 */
private suspend fun ChatActivity.sendTypingStatus() {
    repo.sendTyping(contactId)
}
