/*
 * Encodes and decodes view-once content as filename|seconds. Seconds must be 1, 5 or 10, otherwise
 * 10 is used, so a.jpg|7 parses to a.jpg with 10 seconds. parse returns the two consumed markers
 * as the filename with 0 seconds, and treats content without a bar as a bare filename.
 */
package com.torveno.util

/** Conteúdo das mensagens "ver uma vez": nome do arquivo e segundos de visualização. */
object SingleViewPayload {
    val ALLOWED_SECONDS = setOf(1, 5, 10)
    const val DEFAULT_SECONDS = 10

    data class Parsed(
        val filename: String,
        val viewSeconds: Int,
        val rawContent: String,
    ) {
        /**
         * Zero seconds from a consumed marker still yields 1000 ms.
         */
        val durationMs: Long
            get() = (viewSeconds.coerceAtLeast(1) * 1000L)
    }

    fun encode(filename: String, viewSeconds: Int): String {
        val secs = viewSeconds.takeIf { it in ALLOWED_SECONDS } ?: DEFAULT_SECONDS
        return "$filename|$secs"
    }

    fun parse(content: String): Parsed {
        if (content == "[vista]" || content == "[expirada]") {
            return Parsed(content, 0, content)
        }
        val idx = content.indexOf('|')
        if (idx < 0) {
            return Parsed(content, DEFAULT_SECONDS, content)
        }
        val filename = content.substring(0, idx)
        val secs = content.substring(idx + 1).toIntOrNull()
            ?.takeIf { it in ALLOWED_SECONDS }
            ?: DEFAULT_SECONDS
        return Parsed(filename, secs, content)
    }
}
