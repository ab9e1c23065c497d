/*
 * Clears the current contact's chat through the activity's repository, returning the Result.
 */
package com.torveno.ui.chat

class ClearChatCall(private val activity: ChatActivity) {
    suspend fun run(): Result<Unit> = activity.repo.clearChat(activity.contactId)
}
