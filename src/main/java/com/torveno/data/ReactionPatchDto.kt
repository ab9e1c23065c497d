/*
 * Pairs a message id with its aggregated reactions, empty by default.
 */
package com.torveno.data

data class ReactionPatchDto(
    val message_id: Long,
    val reactions: List<MessageReactionAgg> = emptyList()
)
