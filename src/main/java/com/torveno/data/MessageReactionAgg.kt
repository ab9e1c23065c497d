package com.torveno.data

/** Agregado de reações de uma mensagem por emoji. */
data class MessageReactionAgg(
    val emoji: String,
    val count: Int,
    val user_ids: List<Int> = emptyList(),
    val mine: Boolean = false
)
