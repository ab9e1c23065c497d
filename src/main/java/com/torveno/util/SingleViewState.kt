/*
 * Decides whether a view-once message counts as consumed. It does so either because its content is
 * one of the two marker strings or because its id is in SingleViewConsumedStore. It rewrites such
 * messages so no media url remains. merge applies the same rule to a local and a remote copy of a
 * message, so a consumed state wins over the server copy.
 */
package com.torveno.util

import com.torveno.data.MessageDto

/** Estado local das mensagens "ver uma vez" já consumidas. */
object SingleViewState {
    fun isConsumed(content: String): Boolean =
        content == "[vista]" || content == "[expirada]"

    fun isConsumedMessage(msg: MessageDto): Boolean =
        msg.message_type == "single_view" &&
            (isConsumed(msg.content) || SingleViewConsumedStore.isConsumed(msg.id))

    fun applyPersisted(msg: MessageDto): MessageDto {
        if (msg.message_type != "single_view") return msg
        if (isConsumed(msg.content)) return msg.copy(media_url = null)
        if (SingleViewConsumedStore.isConsumed(msg.id)) return consumedCopy(msg)
        return msg
    }

    /** O servidor prevalece, salvo se a cópia local já estiver consumida; reações combinadas. */
    fun merge(local: MessageDto, remote: MessageDto): MessageDto {
        val localView = applyPersisted(local)
        val remoteView = applyPersisted(remote)
        if (localView.message_type == "single_view" || remoteView.message_type == "single_view") {
            // When the local copy is consumed, it wins: the server's read, delivery and reaction
            // fields are taken, but content and media stay consumed.
            if (isConsumed(localView.content) || SingleViewConsumedStore.isConsumed(localView.id)) {
                return localView.copy(
                    content = "[vista]",
                    media_url = null,
                    is_read = remoteView.is_read,
                    is_delivered = remoteView.is_delivered,
                    reactions = remoteView.reactions ?: localView.reactions,
                )
            }
            if (isConsumed(remoteView.content) || SingleViewConsumedStore.isConsumed(remoteView.id)) {
                return remoteView.copy(
                    media_url = null,
                    reactions = remoteView.reactions ?: localView.reactions,
                )
            }
        }
        // Reactions fall back to the local ones when the server sends none.
        return remoteView.copy(
            reactions = remoteView.reactions ?: localView.reactions,
        )
    }

    fun consumedCopy(msg: MessageDto): MessageDto = msg.copy(content = "[vista]", media_url = null)
}
