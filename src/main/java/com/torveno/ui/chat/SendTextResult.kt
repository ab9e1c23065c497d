/*
 * Sends plain text when url is null; otherwise it fetches a link preview and sends it with a
 * caption built by UrlDetector from the text and url.
 */
package com.torveno.ui.chat

import com.torveno.data.MessageDto
import com.torveno.util.UrlDetector

internal suspend fun ChatActivity.sendTextResult(
    url: String?,
    text: String,
    replyId: Long?
): Result<MessageDto> = when {
    url == null -> repo.sendText(contactId, text, replyId)
    else -> {
        val preview = repo.fetchLinkPreview(url)
        if (preview.isSuccess) {
            val dto = preview.getOrThrow().copy(caption = UrlDetector.caption(text, url))
            repo.sendLink(contactId, dto, replyId)
        } else {
            // A failed preview is not reported, so the caller sees only the outcome of the plain
            // text send.
            repo.sendText(contactId, text, replyId)
        }
    }
}
