/*
 * Filters older messages through the activity's visibility rule, prepends them to the adapter and
 * returns the inserted count.
 */
package com.torveno.ui.chat

import androidx.recyclerview.widget.LinearLayoutManager

import com.torveno.data.MessageDto

class PrependOlderMessagesCall(
    private val activity: ChatActivity,
    private val older: List<MessageDto>,
) {
    suspend fun run(): Int {
        val visible = activity.visibleForUi(older)
        val inserted = activity.adapter.prependOlderMessages(visible)
        if (inserted > 0) {
            val lm = activity.binding.recyclerMessages.layoutManager as LinearLayoutManager
            // The old first row now sits at the inserted count, so 5 inserted rows scrolls to
            // position 5, keeping it on top.
            lm.scrollToPositionWithOffset(inserted, 0)
        }
        return inserted
    }
}
