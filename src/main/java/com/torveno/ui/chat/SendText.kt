/*
 * Sends a text message off the main thread; on success it shows, caches and scrolls to the
 * message, then polls again; on failure it queues the text and shows a toast.
 */
package com.torveno.ui.chat

import android.widget.Toast
import com.torveno.R
import com.torveno.data.MessageCache
import com.torveno.util.UrlDetector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatActivity.sendText(text: String, replyToId: Long?) {
    val firstUrl = UrlDetector.firstUrl(text)
    val result = withContext(Dispatchers.IO) { sendTextResult(firstUrl, text, replyToId) }
    result.onSuccess { msg ->
        adapter.addMessage(msg)
        MessageCache.append(contactId, msg)
        // maxOf keeps lastMessageId from moving backward: if it is 50 and msg.id is 42, it stays
        // 50.
        lastMessageId = maxOf(lastMessageId, msg.id)
        binding.recyclerMessages.scrollToPosition(adapter.itemCount - 1)
        hideTyping()
        pollChat()
    }.onFailure { e ->
        if (firstUrl != null) {
            queuePendingLink(text, firstUrl, replyToId)
        } else {
            queuePendingText(text, replyToId)
        }
        Toast.makeText(
            this,
            e.message ?: getString(R.string.sending_message),
            Toast.LENGTH_LONG
        ).show()
    }
}
