/*
 * Describes one queued outgoing message: target contact, type, optional text or media file paths,
 * reply target and view duration.
 */
package com.torveno.data

import com.torveno.util.SingleViewPayload

data class PendingOutboundMessage(
    val localId: Long,
    val contactId: Int,
    val messageType: String,
    val text: String? = null,
    val imagePath: String? = null,
    val videoPath: String? = null,
    val audioPath: String? = null,
    val replyToId: Long? = null,
    val viewSeconds: Int = SingleViewPayload.DEFAULT_SECONDS
)
