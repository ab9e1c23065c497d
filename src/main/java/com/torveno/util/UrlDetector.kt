/*
 * Pulls the first web link out of free text, and then removes it again to leave a caption; caption
 * expects the string that firstUrl returned.
 */
package com.torveno.util

object UrlDetector {
    private val urlRegex = Regex(
        """(?i)\b((?:https?://|www\.)[^\s<>"']+)""",
        RegexOption.IGNORE_CASE
    )

    fun firstUrl(text: String): String? {
        val match = urlRegex.find(text) ?: return null
        var url = match.groupValues[1].trimEnd('.', ',', ';', '!', '?', ')')
        if (url.startsWith("www.", ignoreCase = true)) {
            url = "https://$url"
        }
        return if (url.startsWith("http", ignoreCase = true)) url else null
    }

    fun caption(text: String, url: String): String? {
        val withoutUrl = text
            .replace(url, "", ignoreCase = true)
            .replace(url.removePrefix("https://"), "", ignoreCase = true)
            .replace(url.removePrefix("http://"), "", ignoreCase = true)
            .trim()
        return withoutUrl.takeIf { it.isNotEmpty() }
    }
}
