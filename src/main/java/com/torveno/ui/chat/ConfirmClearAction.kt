/*
 * Clears the current chat by running the repository clear on the IO dispatcher. It then purges the
 * cached messages, their single-view consumed marks and the pending outbound entries, and resets
 * the adapter and the last message id.
 */
package com.torveno.ui.chat

import android.widget.Toast
import com.torveno.data.MessageCache
import com.torveno.data.PendingMessageStore
import com.torveno.util.SingleViewConsumedStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ConfirmClearAction(private val activity: ChatActivity) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            // Local state below is wiped only when the server clear succeeds.
            ClearChatCall(activity).run()
        }.onFailure { e ->
            Toast.makeText(activity, e.message, Toast.LENGTH_SHORT).show()
            return
        }
        // Consumed marks are removed by the cached ids before the cache is cleared, because those
        // ids are read from the cache.
        MessageCache.get(activity.contactId)?.let { list ->
            SingleViewConsumedStore.remove(list.map { it.id })
        }
        MessageCache.clear(activity.contactId)
        PendingMessageStore.forContact(activity.contactId).forEach { PendingMessageStore.remove(it.localId) }
        activity.adapter.setMessages(emptyList())
        activity.lastMessageId = 0L
    }
}
