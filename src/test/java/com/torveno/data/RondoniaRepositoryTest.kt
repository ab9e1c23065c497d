/*
 * Drives RondoniaRepository against the local chat server from ChatServerRule, checking what each
 * call sends and how replies, including refusals and odd successes, become Result values.
 * contacts() builds the common setup: two users who are accepted contacts, with ana's session
 * active. Each signUp saves its own session, so the order of signUp and use calls decides who is
 * acting. chat.server.received records every request, so tests can read the exact form fields and
 * file names the repository sent.
 */
package com.torveno.data

import com.torveno.ChatServerRule
import com.torveno.util.LinkPreviewParser
import com.torveno.util.MediaKind
import java.io.File
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RondoniaRepositoryTest {

    @get:Rule val chat = ChatServerRule()
    @get:Rule val tmp = TemporaryFolder()
    private val repo = RondoniaRepository()

    /**
     * Message of the failure, or null on success; used to compare the error text the user would
     * see.
     */
    private fun Result<*>.error() = exceptionOrNull()?.message

    /** Ana and Bia as accepted contacts, with Ana's session in use. */
    private fun contacts(): Pair<UserDto, UserDto> {
        val bia = chat.signUp("bia")
        val ana = chat.signUp("ana")
        // Runs as ana, the latest sign-up, asking for bia; bia's session then accepts ana's
        // request before ana's is restored.
        repo.addContact("bia").getOrThrow()
        chat.use(bia)
        repo.acceptContact(ana.id).getOrThrow()
        chat.use(ana)
        return ana to bia
    }

    @Test
    fun refusalsGiveTheServerError() {
        chat.signUp("ana")
        // The nickname clash ignores case: "Ana" is refused because "ana" already exists.
        assertEquals("Apelido já em uso", repo.register("Ana", "other1").error())
        assertEquals("Apelido ou senha incorretos", repo.login("ana", "wrong").error())
        PrefsManager.clearSession()
        // With the session cleared the server answers 401, which surfaces as an error message
        // starting with that status.
        assertTrue(repo.fetchChats().error()!!.startsWith("Servidor respondeu HTTP 401"))
    }

    @Test
    fun successWithoutUserOrWithNegativeCursorIsHandled() {
        // A success reply with no user is still a failure, carrying the call's own fallback
        // message.
        chat.answering("""{"success":true}""") {
            assertEquals("Erro no login", repo.login("ana", "secret").error())
            assertEquals("Erro no registro", repo.register("ana", "secret").error())
        }
        val message = """{"id":1,"sender_id":1,"receiver_id":2,"content":"oi","message_type":"text",
            "timestamp":"2024-01-05 14:30:00"}"""
        // A negative max_reaction_event_id in a reply is reported as 0 by both fetchMessages and
        // reactToMessage.
        chat.answering("""{"success":true,"messages":[],"message":$message,"max_reaction_event_id":-4}""") {
            assertEquals(0L, repo.fetchMessages(2, 0, 0).getOrThrow().maxReactionEventId)
            assertEquals(0L, repo.reactToMessage(1, "👍").getOrThrow().second)
        }
    }

    @Test
    fun reactionCursorIsSentOnlyWhenPositive() {
        val (_, bia) = contacts()
        val sent = repo.sendText(bia.id, "oi").getOrThrow()
        val first = repo.reactToMessage(sent.id, "👍").getOrThrow().second
        val (reacted, cursor) = repo.reactToMessage(sent.id, "❤️").getOrThrow()
        // A second reaction by the same user replaces the first, leaving only ❤️.
        assertEquals(listOf("❤️"), reacted.reactions!!.map { it.emoji })
        repo.fetchMessages(bia.id, 0, 0).getOrThrow()
        // A cursor of 0 leaves since_reaction_id out of the form. The positive one below is sent
        // as its decimal string and gets back a patch for the reacted message plus the latest
        // cursor.
        assertFalse("since_reaction_id" in chat.server.received.last().fields)
        val fetched = repo.fetchMessages(bia.id, sent.id, first).getOrThrow()
        assertEquals(first.toString(), chat.server.received.last().fields["since_reaction_id"])
        assertEquals(listOf(sent.id), fetched.reactionPatches.map { it.message_id })
        assertEquals(cursor, fetched.maxReactionEventId)
    }

    @Test
    fun previewIsReadFromThePageOrFails() {
        chat.signUp("ana")
        // The og tags are read in either attribute order and the &amp; entity is decoded. The
        // relative image path is resolved against the page's site, and og:type video.other sets
        // the last preview field to true.
        val page = chat.page(
            """<html><head><meta property="og:title" content="Gol &amp; festa">
            <meta content="Lances" property="og:description"><meta property="og:image" content="/t.jpg">
            <meta property="og:site_name" content="Vídeos"><meta property="og:type" content="video.other">
            </head></html>"""
        )
        val empty = chat.page("<html><body>nada</body></html>")
        try {
            val site = "http://127.0.0.1:${page.address.port}"
            assertEquals(LinkPreviewDto("$site/v", "Gol & festa", "Lances", "$site/t.jpg", "Vídeos", true),
                repo.fetchLinkPreview("$site/v").getOrThrow())
            // A page without og tags fails with this message rather than an empty preview.
            assertEquals("Prévia indisponível",
                repo.fetchLinkPreview("http://127.0.0.1:${empty.address.port}/").error())
        } finally {
            page.stop(0)
            empty.stop(0)
        }
    }

    @Test
    fun eachSendTypeReachesTheServerWithItsFields() {
        val (_, bia) = contacts()
        val photo = tmp.newFile("photo.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val clip = tmp.newFile("clip.mp4").apply { writeBytes(byteArrayOf(4, 5)) }
        val voice = tmp.newFile("voice.m4a").apply { writeBytes(byteArrayOf(6)) }

        val text = repo.sendText(bia.id, "olá").getOrThrow()
        val link = repo.sendLink(bia.id, LinkPreviewDto("https://x.example/v", title = "Vídeo"), text.id).getOrThrow()
        val image = repo.sendPhotoWithProgress(bia.id, photo, singleView = false) {}.getOrThrow()
        val once = repo.sendPhotoWithProgress(bia.id, photo, singleView = true, viewSeconds = 5) {}.getOrThrow()
        val video = repo.sendVideoWithProgress(bia.id, clip, singleView = false) {}.getOrThrow()
        val audio = repo.sendAudioWithProgress(bia.id, voice, replyToId = text.id) {}.getOrThrow()

        // The send requests only, in call order, one per call above.
        val sends = chat.server.received.filter { it.fields["action"] == "send" }
        assertEquals(listOf("text", "link", "image", "single_view", "video", "audio"),
            sends.map { it.fields["message_type"] })
        // Pairs each send with the form field its file should come in: text and link have none,
        // photos go under image, then video and audio. The empty key finds no file.
        assertEquals(listOf(null, null, "photo.jpg", "photo.jpg", "clip.mp4", "voice.m4a"),
            sends.zip(listOf("", "", "image", "image", "video", "audio")).map { (r, f) -> r.files[f] })
        // view_seconds is sent only for the single-view photo, as its decimal string.
        assertEquals(listOf(null, null, null, "5", null, null), sends.map { it.fields["view_seconds"] })
        assertEquals("olá", text.content)
        assertEquals("Vídeo", LinkPreviewParser.fromMessage(link)?.title)
        assertEquals("olá", link.reply?.content)
        // The uploaded bytes come back unchanged from the returned media URL.
        assertArrayEquals(byteArrayOf(1, 2, 3), URL(image.media_url).readBytes())
        assertEquals(5, once.singleViewSeconds())
        assertTrue(MediaKind.isVideoMessage(video))
        assertArrayEquals(byteArrayOf(6), URL(audio.media_url).readBytes())
        assertEquals(text.id, audio.reply?.id)
    }
}
