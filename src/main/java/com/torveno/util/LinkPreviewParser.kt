package com.torveno.util

import com.torveno.data.LinkPreviewDto
import com.torveno.data.MessageDto
import com.google.gson.Gson

object LinkPreviewParser {
    private val gson = Gson()

    fun fromMessage(msg: MessageDto): LinkPreviewDto? {
        // An attached preview takes priority. Otherwise only "link" messages are parsed from their
        // JSON content.
        msg.link_preview?.let { return it }
        if (msg.message_type != "link") return null
        // Null JSON, a blank or missing url, or content that is not preview JSON yields null,
        // meaning no preview.
        return runCatching {
            gson.fromJson(msg.content, LinkPreviewDto::class.java)?.takeIf { it.url.isNotBlank() }
        }.getOrNull()
    }

    fun toJson(preview: LinkPreviewDto): String = gson.toJson(preview)
}
