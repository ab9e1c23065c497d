package com.torveno.data

import android.content.Context
import com.torveno.util.SingleViewState

/**
 * Message access backed by disk persistence via [MessageLocalDb].
 * [get] returns null when the thread has no stored messages.
 */
object MessageCache {

    fun init(context: Context) {
        MessageLocalDb.init(context)
    }

    /** Last [UI_PAGE_SIZE] messages for chat screen. */
    fun getRecentForUi(contactId: Int): List<MessageDto> =
        MessageLocalDb.getRecent(contactId, UI_PAGE_SIZE)

    /**
     * Returns up to one page of messages older than the given id, for scrolling back through
     * history.
     */
    fun getOlderPage(contactId: Int, beforeMessageId: Long): List<MessageDto> =
        MessageLocalDb.getOlderThan(contactId, beforeMessageId, UI_PAGE_SIZE)

    fun getMaxMessageId(contactId: Int): Long =
        MessageLocalDb.getMaxMessageId(contactId)

    fun count(contactId: Int): Int =
        MessageLocalDb.count(contactId)

    /** @return the recent page from disk, or null when it is empty. */
    fun get(contactId: Int): List<MessageDto>? {
        val recent = getRecentForUi(contactId)
        // An empty page becomes null, so callers can tell an empty thread from a loaded one.
        return recent.ifEmpty { null }
    }

    /**
     * Drops messages that are still being sent or uploading, and any without a positive server id,
     * so only confirmed messages reach disk.
     */
    private fun List<MessageDto>.persistable() = filterNot { it.isPendingOutbound() }
        .filter { it.id > 0 && it.upload_progress == null }
        .map { SingleViewState.applyPersisted(it) }

    fun put(contactId: Int, messages: List<MessageDto>) {
        MessageLocalDb.upsertAll(contactId, messages.persistable())
    }

    /**
     * Appending stores by id, so a message already on disk is replaced rather than duplicated.
     */
    fun append(contactId: Int, message: MessageDto) {
        upsert(contactId, message)
    }

    fun upsert(contactId: Int, message: MessageDto) {
        // A zero or negative id marks a local message, so it is not stored.
        if (message.id <= 0) return
        MessageLocalDb.upsert(contactId, SingleViewState.applyPersisted(message))
    }

    fun upsertAll(contactId: Int, messages: List<MessageDto>) {
        MessageLocalDb.upsertAll(contactId, messages.persistable())
    }

    fun markConsumed(contactId: Int, messageId: Long) {
        // Only the latest 500 stored messages are searched; an older message is left unchanged and
        // nothing is written.
        val existing = MessageLocalDb.getRecent(contactId, 500).firstOrNull { it.id == messageId } ?: return
        upsert(contactId, SingleViewState.consumedCopy(existing))
    }

    fun clear(contactId: Int) {
        MessageLocalDb.clear(contactId)
    }

    fun clearAll() {
        MessageLocalDb.clearAll()
    }

    /** No in-memory message list — full history stays on disk. */
    fun clearMemory() = Unit

    private const val UI_PAGE_SIZE = 100
}
