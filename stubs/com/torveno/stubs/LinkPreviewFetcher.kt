// Stand-in for the chat server's link_preview.php, which is outside this project: fetches a page
// and reads its preview from the page's meta tags. Part of ChatServer.
package com.torveno.stubs

import com.torveno.data.LinkPreviewDto
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

internal class LinkPreviewFetcher {
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * The answer for link_preview.php: `preview` from og:title, og:description, og:image,
     * og:site_name and og:type (or og:video); none when the page has nothing to show.
     */
    fun preview(url: String): Map<String, Any?> {
        val httpUrl = url.trim().toHttpUrlOrNull() ?: return failure("URL inválida")
        val request = Request.Builder().url(httpUrl).header("User-Agent", "TorvenoPreview/1.0").build()
        val (finalUrl, html) = try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return failure("Página indisponível (HTTP ${response.code})")
                response.request.url to response.body?.string().orEmpty()
            }
        } catch (e: IOException) {
            return failure("Página indisponível: ${e.message}")
        }
        val meta = metaTags(html)
        val title = meta["og:title"] ?: TITLE.find(html)?.groupValues?.get(1)?.let(::unescape)?.trim()
        val description = meta["og:description"] ?: meta["description"]
        val image = meta["og:image"]?.let { finalUrl.resolve(it)?.toString() }
        if (title.isNullOrBlank() && description.isNullOrBlank() && image == null) {
            return mapOf("success" to true)
        }
        val isVideo = meta["og:type"]?.startsWith("video") == true || "og:video" in meta || "og:video:url" in meta
        return mapOf(
            "success" to true,
            "preview" to LinkPreviewDto(url, title, description, image, meta["og:site_name"], isVideo),
        )
    }

    /** `<meta property|name="key" content="value">` in either order; the first of a key wins. */
    private fun metaTags(html: String): Map<String, String> {
        val tags = LinkedHashMap<String, String>()
        for (tag in META.findAll(html)) {
            val key = attr(tag.value, "property") ?: attr(tag.value, "name") ?: continue
            val content = attr(tag.value, "content") ?: continue
            tags.putIfAbsent(key.lowercase(), unescape(content).trim())
        }
        return tags
    }

    private fun attr(tag: String, name: String): String? =
        Regex("""\s$name\s*=\s*(["'])(.*?)\1""", RegexOption.IGNORE_CASE).find(tag)?.groupValues?.get(2)

    private fun unescape(s: String) = s
        .replace("&quot;", "\"").replace("&#39;", "'").replace("&#039;", "'")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")

    private fun failure(error: String) = mapOf("success" to false, "error" to error)

    private companion object {
        val META = Regex("<meta\\s[^>]*>", RegexOption.IGNORE_CASE)
        val TITLE = Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    }
}
