/*
 * Asks the repository to clear the typing state for this chat's contact.
 */
package com.torveno.ui.chat

internal suspend fun ChatActivity.clearTyping() {
    repo.clearTyping(contactId)
}
