/*
 * Accepts the activity's current contact through its repository, returning the Result.
 */
package com.torveno.ui.chat

class AcceptContactCall(private val activity: ChatActivity) {
    suspend fun run(): Result<Unit> = activity.repo.acceptContact(activity.contactId)
}
