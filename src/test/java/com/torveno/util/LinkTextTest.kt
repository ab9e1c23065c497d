/*
 * Plain unit tests, with no Robolectric runner, for URL detection and for reading link previews
 * out of messages.
 */
package com.torveno.util

import com.torveno.data.LinkPreviewDto
import com.torveno.data.MessageDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LinkTextTest {

    /**
     * Builds a message with fixed ids where only the type and content vary.
     */
    private fun msg(type: String, content: String) = MessageDto(1, 2, 3, content, message_type = type, timestamp = "")

    @Test
    fun urlDetectionAndCaption() {
        // A bare www address gains https and loses the trailing full stop; a URL inside
        // parentheses loses the closing one.
        assertEquals("https://www.a.com/x", UrlDetector.firstUrl("veja www.a.com/x."))
        assertEquals("http://b.org/p?q=1", UrlDetector.firstUrl("(link: http://b.org/p?q=1)"))
        assertNull(UrlDetector.firstUrl("sem link aqui"))
        assertEquals("veja", UrlDetector.caption("veja www.a.com/x", "https://www.a.com/x"))
        // When removing the URL leaves only whitespace, caption gives null instead of an empty
        // string.
        assertNull(UrlDetector.caption(" https://a.com ", "https://a.com"))
    }

    @Test
    fun linkPreviewParsing() {
        val dto = LinkPreviewDto("https://a.com", title = "A", is_video = true, caption = "oi")
        // A preview comes from link-type JSON or from the link_preview field; JSON in a text
        // message, a blank or missing url, or content that is not JSON all give null.
        assertEquals(dto, LinkPreviewParser.fromMessage(msg("link", LinkPreviewParser.toJson(dto))))
        assertEquals(dto, LinkPreviewParser.fromMessage(msg("text", "oi").copy(link_preview = dto)))
        assertNull(LinkPreviewParser.fromMessage(msg("text", LinkPreviewParser.toJson(dto))))
        assertNull(LinkPreviewParser.fromMessage(msg("link", """{"url":" "}""")))
        assertNull(LinkPreviewParser.fromMessage(msg("link", """{"title":"A"}""")))
        assertNull(LinkPreviewParser.fromMessage(msg("link", "https://a.com")))
    }
}
