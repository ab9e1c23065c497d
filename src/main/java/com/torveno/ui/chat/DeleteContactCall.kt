/*
 * Deletes the current contact through the activity's repository, returning the Result.
 */
package com.torveno.ui.chat

class DeleteContactCall(private val activity: ChatActivity) {
    suspend fun run(): Result<Unit> = activity.repo.deleteContact(activity.contactId)
}
