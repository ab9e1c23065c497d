/*
 * Checks the queue of unsent messages that PendingMessageStore keeps as JSON in PrefsManager.
 * Adding an entry with an existing local id replaces that entry, forContact filters by contact,
 * remove drops by local id, and clear removes the stored JSON entirely. Stored JSON that cannot be
 * read gives an empty queue.
 */
package com.torveno.data

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PendingMessageStoreTest {

    @Test
    fun queueReplacesBySameLocalIdAndFiltersByContact() {
        PendingMessageStore.add(PendingOutboundMessage(-1, 7, "text", text = "oi"))
        PendingMessageStore.add(PendingOutboundMessage(-2, 8, "text", text = "outro"))
        PendingMessageStore.add(PendingOutboundMessage(-1, 7, "text", text = "oi de novo"))
        assertEquals(listOf("oi de novo"), PendingMessageStore.forContact(7).map { it.text })
        PendingMessageStore.remove(-1)
        assertEquals(listOf(-2L), PendingMessageStore.all().map { it.localId })
        PendingMessageStore.clear()
        assertEquals(null, PrefsManager.getPendingOutboundJson())
    }

    @Test
    fun corruptQueueReadsAsEmpty() {
        PrefsManager.setPendingOutboundJson("{not json")
        assertEquals(emptyList<PendingOutboundMessage>(), PendingMessageStore.all())
    }
}
