package com.torveno.data

/** Cache simples em memória da lista de conversas */
object ChatListCache {
    /**
     * Null means nothing cached, which differs from an empty list, itself a valid cached result.
     */
    private var cached: List<ChatItemDto>? = null
    fun get(): List<ChatItemDto>? = cached
    fun put(list: List<ChatItemDto>) { cached = list }
    fun clear() { cached = null }
}
