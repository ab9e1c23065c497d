/*
 * Tests the view-once payload format "name|seconds" and the local record of consumed view-once
 * messages. photo is a single_view message with id 7 whose content asks for 5 seconds. The second
 * test marks it consumed, checks how stored and server copies are rewritten, then removes the
 * mark.
 */
package com.torveno.util

import com.torveno.data.MessageDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SingleViewTest {

    private val photo = MessageDto(7, 2, 1, "p.jpg|5", "http://h/p.jpg", "single_view", timestamp = "")

    @Test
    fun payloadKeepsOnlyAllowedSeconds() {
        // encode keeps 1 but turns 3 into 10, and parse likewise turns 7 into 10.
        assertEquals("p.jpg|1", SingleViewPayload.encode("p.jpg", 1))
        assertEquals("p.jpg|10", SingleViewPayload.encode("p.jpg", 3))
        assertEquals(SingleViewPayload.Parsed("p.jpg", 1, "p.jpg|1"), SingleViewPayload.parse("p.jpg|1"))
        assertEquals(10, SingleViewPayload.parse("p.jpg|7").viewSeconds)
        assertEquals(5_000L, SingleViewPayload.parse("p.jpg|5").durationMs)
        // A payload without a seconds part defaults to 10, and the "[vista]" placeholder parses to
        // 0 seconds.
        assertEquals(10, SingleViewPayload.parse("p.jpg").viewSeconds)
        assertEquals(0, SingleViewPayload.parse("[vista]").viewSeconds)
        assertEquals(5, photo.singleViewSeconds())
        // The message's own view_seconds field takes precedence over the 5 in its content.
        assertEquals(1, photo.copy(view_seconds = 1).singleViewSeconds())
    }

    @Test
    fun consumedStateSurvivesReloadAndServerCopies() {
        assertFalse(SingleViewState.isConsumedMessage(photo))
        SingleViewConsumedStore.mark(7)
        // Marking id 0 has no effect, as the check below shows.
        SingleViewConsumedStore.mark(0)
        assertTrue(SingleViewState.isConsumedMessage(photo))
        assertFalse(SingleViewConsumedStore.isConsumed(0))
        // A consumed message reads "[vista]" without media, and merge keeps that when a server
        // copy arrives with other changes such as is_read.
        assertEquals(photo.copy(content = "[vista]", media_url = null), SingleViewState.applyPersisted(photo))
        val merged = SingleViewState.merge(photo, photo.copy(is_read = 1))
        assertEquals(photo.copy(content = "[vista]", media_url = null, is_read = 1), merged)
        // Once the mark is removed, applyPersisted returns the very same object.
        SingleViewConsumedStore.remove(listOf(7L))
        assertSame(photo, SingleViewState.applyPersisted(photo))
        // A server copy reading "[expirada]" also counts as consumed and has no media URL after
        // merge.
        val served = photo.copy(content = "[expirada]")
        assertNull(SingleViewState.merge(photo, served).media_url)
        assertTrue(SingleViewState.isConsumedMessage(served))
        // Only single_view messages are rewritten; a text that happens to read "[vista]" comes
        // back unchanged.
        val text = photo.copy(message_type = "text", content = "[vista]")
        assertSame(text, SingleViewState.applyPersisted(text))
    }
}
