/*
 * Deletes the current contact through the repository on the IO dispatcher. On success it drops the
 * contact's cached and pending messages, shows a toast and finishes the activity; on failure it
 * only shows the error message.
 */
package com.torveno.ui.chat

import android.widget.Toast
import com.torveno.R
import com.torveno.data.MessageCache
import com.torveno.data.PendingMessageStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ConfirmDeleteContactAction(private val activity: ChatActivity) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            DeleteContactCall(activity).run()
        }.onSuccess {
            MessageCache.clear(activity.contactId)
            PendingMessageStore.forContact(activity.contactId).forEach { entry ->
                PendingMessageStore.remove(entry.localId)
            }
            Toast.makeText(activity, R.string.contact_deleted, Toast.LENGTH_SHORT).show()
            activity.finish()
        }.onFailure { e ->
            Toast.makeText(activity, e.message, Toast.LENGTH_SHORT).show()
        }
    }
}
