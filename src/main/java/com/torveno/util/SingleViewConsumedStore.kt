/*
 * Keeps the ids of consumed view-once messages as one comma-separated string in the extra
 * preferences. Each call reloads the whole set and changes it. It writes back only when something
 * changed, and an empty set removes the key. Ids of zero or below are never stored or reported as
 * consumed.
 */
package com.torveno.util

import com.torveno.data.PrefsManager

/** Registro local das mensagens "ver uma vez" já vistas. */
object SingleViewConsumedStore {
    private const val KEY = "single_view_consumed_ids"

    fun mark(messageId: Long) {
        if (messageId <= 0L) return
        val ids = load()
        if (ids.add(messageId)) save(ids)
    }

    fun isConsumed(messageId: Long): Boolean =
        messageId > 0L && load().contains(messageId)

    fun remove(messageIds: Collection<Long>) {
        if (messageIds.isEmpty()) return
        val ids = load()
        val before = ids.size
        messageIds.forEach { ids.remove(it) }
        if (ids.size != before) save(ids)
    }

    fun clearAll() {
        PrefsManager.editExtra { remove(KEY) }
    }

    private fun load(): MutableSet<Long> {
        val raw = PrefsManager.getExtraString(KEY) ?: return mutableSetOf()
        if (raw.isEmpty()) return mutableSetOf()
        // Entries that do not parse as longs are silently dropped.
        return raw.split(',')
            .mapNotNull { it.trim().toLongOrNull() }
            .toMutableSet()
    }

    private fun save(ids: Set<Long>) {
        PrefsManager.editExtra {
            if (ids.isEmpty()) remove(KEY)
            else putString(KEY, ids.joinToString(","))
        }
    }
}
