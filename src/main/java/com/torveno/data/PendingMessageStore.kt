/*
 * Keeps outbound messages waiting to be sent as a single JSON list string in PrefsManager. Each
 * call loads the whole list, changes it and writes it back, so no copy is held in memory between
 * calls. add keeps entries unique by localId.
 */
package com.torveno.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** Fila local de mensagens pendentes, persistida nas preferências. */
object PendingMessageStore {

    private val gson = Gson()
    private val type = object : TypeToken<List<PendingOutboundMessage>>() {}.type

    private fun load(): MutableList<PendingOutboundMessage> {
        // A missing value, or JSON that fails to parse, is read as an empty list, and the next
        // save overwrites it.
        val raw = PrefsManager.getPendingOutboundJson() ?: return mutableListOf()
        return try {
            val list: List<PendingOutboundMessage>? = gson.fromJson(raw, type)
            list?.toMutableList() ?: mutableListOf()
        } catch (_: Exception) {
            mutableListOf()
        }
    }

    private fun save(list: List<PendingOutboundMessage>) {
        PrefsManager.setPendingOutboundJson(gson.toJson(list))
    }

    fun add(entry: PendingOutboundMessage) {
        val list = load()
        // Mesmo localId: substitui a entrada existente
        val idx = list.indexOfFirst { it.localId == entry.localId }
        // A replaced entry keeps its position in the queue; a new one goes to the end.
        if (idx >= 0) {
            list[idx] = entry
        } else {
            list.add(entry)
        }
        save(list)
    }

    fun remove(localId: Long) {
        val list = load()
        // Prefs are written only when at least one entry was actually removed.
        if (list.removeAll { it.localId == localId }) {
            save(list)
        }
    }

    fun forContact(contactId: Int): List<PendingOutboundMessage> =
        load().filter { it.contactId == contactId }

    fun all(): List<PendingOutboundMessage> = load()

    fun clear() {
        // The stored null is read back by load as an empty list.
        PrefsManager.setPendingOutboundJson(null)
    }
}
