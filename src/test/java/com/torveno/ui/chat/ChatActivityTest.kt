/*
 * Exercises ChatActivity end to end against the local chat server through ChatScreenTest's kit and
 * rule. It covers opening from cache then syncing, sending text, links and replies, reactions,
 * read ticks, typing, the offline send queue, paging to older rows, clearing, and deleting and
 * accepting contacts. Most actions finish later, so assertions wait with waitFor, often calling
 * pollChat inside the wait to pull the contact's changes. Acting as the other user means switching
 * the saved session with rule.use and switching back before the screen polls again.
 * rule.answering(FAIL) gives every request in its block a failure reply.
 */
package com.torveno.ui.chat

import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ItemTouchHelper
import com.torveno.R
import com.torveno.data.MessageCache
import com.torveno.data.MessageDto
import com.torveno.data.PendingMessageStore
import com.torveno.data.PrefsManager
import com.torveno.waitFor
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest : ChatScreenTest() {

    private fun ChatActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Presses the positive button of the latest AlertDialog, as a user confirming would.
     */
    private fun confirmLatestDialog() =
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /**
     * The ItemTouchHelper is the message list's first item decoration. Its private mCallback is
     * read by reflection so that swipes can be driven without touch events.
     */
    private fun swipeCallback(chat: ChatActivity): ItemTouchHelper.Callback {
        val helper = chat.binding.recyclerMessages.getItemDecorationAt(0) as ItemTouchHelper
        return ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
            .get(helper) as ItemTouchHelper.Callback
    }

    /** Swipes the row at [position] the way ItemTouchHelper does once the swipe passes its threshold. */
    private fun swipe(chat: ChatActivity, position: Int): Int {
        // rowView runs first because findViewHolderForAdapterPosition only finds bound rows, and
        // the holder below must exist.
        chat.rowView(position)
        val rv = chat.binding.recyclerMessages
        val holder = rv.findViewHolderForAdapterPosition(position)!!
        val flags = swipeCallback(chat).getMovementFlags(rv, holder)
        // Zero flags mean the row may not be swiped, so onSwiped is skipped and 0 is returned, as
        // for the pending row later on.
        if (flags != 0) swipeCallback(chat).onSwiped(holder, ItemTouchHelper.RIGHT)
        return flags
    }

    @Test
    fun openShowsTheToolbarAndTheCacheThenTheServerCatchesUp() {
        val first = kit.say(bia, ana, "primeira")
        // The cache holds an id 99 the server never had and lacks the second message.
        MessageCache.put(bia.id, listOf(first, first.copy(id = 99, content = "só no cache")))
        kit.say(bia, ana, "segunda")
        // The heartbeat is sent before the screen opens, so the contact status reads online below.
        kit.repo.sendHeartbeat()
        // The extra prefills the message box with shared text.
        val chat = kit.open(ana, bia) { putExtra(ChatActivity.EXTRA_SHARED_TEXT, "texto compartilhado") }
        assertEquals("bia", chat.text(R.id.textContactName))
        assertEquals("texto compartilhado", chat.binding.editMessage.text.toString())
        // The first open is due a full sync, which replaces the cache with the server's chat.
        waitFor("full sync") { chat.rows.map { it.content } == listOf("primeira", "segunda") }
        // The full sync dropped id 99, and the cache now matches the server's ids 1 and 2.
        assertEquals(listOf(1L, 2L), MessageCache.getRecentForUi(bia.id).map { it.id })
        assertTrue(PrefsManager.getChatFullSyncAt(bia.id) > 0)
        assertEquals(chat.getString(R.string.status_online), chat.text(R.id.textContactStatus))

        // Later opens show the cache at once, without the server, and catch up from its newest id.
        rule.answering(FAIL) {
            // Every request fails here, so these rows can only come from the cache.
            val offline = kit.open(ana, bia)
            waitFor("cached rows") { offline.rows.map { it.content } == listOf("primeira", "segunda") }
        }
        kit.say(bia, ana, "terceira")
        val again = kit.open(ana, bia)
        // Catch-up appends the third message after the cached two, and the cache's newest id
        // becomes 3.
        waitFor("catch-up") { again.rows.map { it.id } == listOf(1L, 2L, 3L) }
        assertEquals(3L, MessageCache.getMaxMessageId(bia.id))
    }

    @Test
    fun sentTextArrivesForTheContactAndTheirsArriveByPoll() {
        val chat = kit.open(ana, bia)
        chat.send("olá bia")
        // A row's id turns positive once the server has assigned it.
        waitFor("sent") { chat.rows.any { it.content == "olá bia" && it.id > 0 } }
        assertEquals("", chat.binding.editMessage.text.toString())
        assertEquals(listOf("olá bia"), fetchAs(bia, ana.id).map { it.content })

        kit.say(bia, ana, "oi ana")
        rule.use(ana)
        // The poll is triggered by hand on each round of the wait.
        waitFor("poll") { chat.pollChat(); chat.rows.lastOrNull()?.content == "oi ana" }
        // Both the sent and the received message end up in the cache.
        assertEquals(2, MessageCache.count(bia.id))
    }

    @Test
    fun linkGoesWithItsPreviewCardThatOpensTheLink() {
        val page = rule.page("""<html><head><meta property="og:title" content="Página de teste"></head></html>""")
        val url = "http://127.0.0.1:${page.address.port}/artigo"
        val chat = kit.open(ana, bia)
        chat.send("veja $url")
        waitFor("link sent") { chat.rows.any { it.message_type == "link" && it.id > 0 } }
        // The page is stopped after the send, so the card shown below must come from the preview
        // fetched when sending.
        page.stop(0)
        val row = chat.rowView(chat.rows.lastIndex)
        assertEquals("Página de teste", row.findViewById<TextView>(R.id.textLinkTitle).text.toString())
        // The URL is taken out of the shown text, leaving "veja".
        assertEquals("veja", row.findViewById<TextView>(R.id.textContent).text.toString())
        row.findViewById<View>(R.id.layoutLinkPreview).performClick()
        // Clicking the card starts an activity whose data is the link itself.
        assertEquals(url, shadowOf(chat).nextStartedActivity.dataString)
        assertEquals("link", fetchAs(bia, ana.id).single().message_type)
    }

    @Test
    fun swipeFillsTheReplyBarAndTheNextSendCarriesTheReply() {
        val question = kit.say(bia, ana, "pergunta")
        val chat = kit.open(ana, bia)
        waitFor("row") { chat.rows.size == 1 }
        // The swipe fills the reply bar with the row's author and text, and cancel hides it again.
        swipe(chat, 0)
        assertTrue(chat.binding.layoutReplyBar.isVisible)
        assertEquals("bia", chat.binding.textReplyBarAuthor.text.toString())
        assertEquals("pergunta", chat.binding.textReplyBarPreview.text.toString())
        chat.binding.btnCancelReply.performClick()
        assertFalse(chat.binding.layoutReplyBar.isVisible)

        swipe(chat, 0)
        chat.send("resposta")
        // Sending hides the reply bar at once, before the server answers.
        assertFalse(chat.binding.layoutReplyBar.isVisible)
        waitFor("reply sent") { chat.rows.any { it.content == "resposta" && it.id > 0 } }
        assertEquals(question.id, chat.rows.last().reply_to_id)
        // The contact also receives the message as a reply to the question.
        assertEquals(question.id, fetchAs(bia, ana.id).last().reply?.id)
    }

    @Test
    fun longPressReactsAndRemovesTheReactionAndPollsBringTheContacts() {
        val msg = kit.say(bia, ana, "foto linda")
        val chat = kit.open(ana, bia)
        waitFor("row") { chat.rows.size == 1 }
        chat.rowView(0).findViewById<View>(R.id.bubbleContainer).performLongClick()
        val pick = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(chat.getString(R.string.reaction_pick_title), pick.title.toString())
        // The picker's first item is 👍, as the wait below expects.
        pick.clickOnItem(0)
        // The cursor is stored after the row shows the reaction and the cache has it.
        waitFor("reaction") {
            chat.rows[0].reactions?.singleOrNull()?.let { it.mine && it.emoji == "👍" } == true &&
                PrefsManager.getReactionCursor(bia.id) > 0L
        }
        // The cursor is 1 after the first reaction event. The removal and bia's ❤️ add two more
        // events, giving 3 below.
        assertEquals(1L, PrefsManager.getReactionCursor(bia.id))

        chat.rowView(0).findViewById<View>(R.id.bubbleContainer).performLongClick()
        val again = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // Once the user has a reaction of their own, the menu's last item removes it.
        assertEquals(chat.getString(R.string.reaction_remove), again.items.last().toString())
        again.clickOnItem(again.items.lastIndex)
        waitFor("removed") { chat.rows[0].reactions.isNullOrEmpty() }

        rule.use(bia)
        kit.repo.reactToMessage(msg.id, "❤️").getOrThrow()
        rule.use(ana)
        // The contact's reaction arrives only through a poll, as a patch after the stored cursor.
        waitFor("patch") {
            chat.pollChat()
            chat.rows[0].reactions?.singleOrNull()?.emoji == "❤️" && PrefsManager.getReactionCursor(bia.id) > 2L
        }
        assertEquals(3L, PrefsManager.getReactionCursor(bia.id))
    }

    @Test
    fun theSendersOpenChatShowsTheReadTickOnceTheContactReads() {
        // Identifies the tick by the drawable resource it was created from.
        fun tick(chat: ChatActivity) = shadowOf(chat.rowView(0).findViewById<ImageView>(R.id.iconStatus).drawable).createdFromResId
        val chat = kit.open(ana, bia)
        chat.send("leu?")
        waitFor("sent") { chat.rows.singleOrNull()?.id?.let { it > 0 } == true }
        // Sent but not yet read: one check.
        assertEquals(R.drawable.ic_msg_check_one, tick(chat))

        // Between putAside and takeBack, bia opens the chat, which is what marks the message read.
        kit.putAside()
        val reader = kit.open(bia, ana)
        waitFor("read") { reader.rows.size == 1 }
        val back = kit.takeBack(ana)
        waitFor("read tick") { back.pollChat(); back.rows.single().is_read == 1 }
        assertEquals(R.drawable.ic_msg_check_read, tick(back))
    }

    @Test
    fun theContactsFirstReactionShowsByPollAndStaysAfterReopening() {
        val msg = kit.say(ana, bia, "ainda sem reações")
        val chat = kit.open(bia, ana)
        waitFor("row") { chat.rows.size == 1 }
        rule.use(ana)
        kit.repo.reactToMessage(msg.id, "😂").getOrThrow()
        rule.use(bia)
        // The row started with no reactions, so even the first one arrives by poll.
        waitFor("reaction") { chat.pollChat(); chat.rows[0].reactions?.singleOrNull()?.emoji == "😂" }
        // Reopened without the server, the chat shows its cached rows with the reaction.
        rule.answering(FAIL) {
            val again = kit.open(bia, ana)
            waitFor("cached row") { again.rows.size == 1 }
            // The reaction was stored in the cache along with the row.
            assertEquals("😂", again.rows[0].reactions?.singleOrNull()?.emoji)
        }
    }

    @Test
    fun aMessageSentWhileTheOpeningSyncIsAnsweredLateStays() {
        val asked = CountDownLatch(1)
        val answer = CountDownLatch(1)
        // The opening full sync gets the chat as it was before the send, late.
        val late = rule.page("""{"success":true,"messages":[]}""", "application/json") {
            // Only the fetch is held back; the other requests of this open are answered at once.
            if ("action=fetch" in it.requestURI.query.orEmpty()) {
                asked.countDown()
                answer.await()
            }
        }
        rule.pointAt("http://127.0.0.1:${late.address.port}/")
        val chat = kit.open(ana, bia)
        // From here on requests go back to the main server, so the send succeeds while the sync
        // still hangs.
        waitFor("opening sync asked") { asked.count == 0L }
        rule.pointAt()
        chat.send("enquanto sincroniza")
        waitFor("sent") { chat.rows.any { it.content == "enquanto sincroniza" && it.id > 0 } }
        // The stale empty list now arrives; the sent message must survive it, both on screen and
        // in the cache.
        answer.countDown()
        waitFor("late sync applied") { PrefsManager.getChatFullSyncAt(bia.id) > 0 }
        late.stop(0)
        assertEquals(listOf("enquanto sincroniza"), chat.rows.map { it.content })
        assertEquals(listOf("enquanto sincroniza"), MessageCache.getRecentForUi(bia.id).map { it.content })
    }

    @Test
    fun typingGoesBothWays() {
        val chat = kit.open(ana, bia)
        rule.use(bia)
        // bia's typing shows as dots on ana's screen after a poll, and clearing it hides them the
        // same way.
        kit.repo.sendTyping(ana.id).getOrThrow()
        rule.use(ana)
        waitFor("dots") { chat.pollChat(); chat.binding.layoutTypingIndicator.isVisible }
        rule.use(bia)
        kit.repo.clearTyping(ana.id).getOrThrow()
        rule.use(ana)
        waitFor("no dots") { chat.pollChat(); !chat.binding.layoutTypingIndicator.isVisible }

        // True once a request with this action and bia as receiver was sent.
        fun told(action: String) = rule.server.received.any { it.fields["action"] == action && it.fields["receiver_id"] == "${bia.id}" }
        // Text in the box sends typing, and emptying the box sends stop_typing.
        chat.binding.editMessage.setText("dig")
        waitFor("typing sent") { told("typing") }
        chat.binding.editMessage.setText("")
        waitFor("typing cleared") { told("stop_typing") }
    }

    @Test
    fun failedSendsAreQueuedThenFlushedWhenTheChatOpens() {
        kit.say(bia, ana, "antes")
        val chat = kit.open(ana, bia)
        waitFor("row") { chat.rows.size == 1 }
        rule.answering(FAIL) {
            chat.send("sem rede")
            chat.send("link http://127.0.0.1:9/x")
            waitFor("queued") { chat.rows.count { it.pending_send } == 2 }
        }
        // Pending rows follow the server's messages.
        assertEquals(listOf(false, true, true), chat.rows.map { it.pending_send })
        // The error text of the failure reply is shown as a toast.
        assertEquals("fora do ar", ShadowToast.getTextOfLatestToast())
        // The banner counts the queued sends, here 2.
        assertEquals("${chat.getString(R.string.sending_message)} (2)", chat.binding.textPendingBanner.text.toString())
        assertTrue(chat.binding.textPendingBanner.isVisible)
        // A queued row cannot be swiped for a reply, so swipe returns 0 flags.
        assertEquals(0, swipe(chat, 1))
        assertEquals(listOf("text", "link"), PendingMessageStore.forContact(bia.id).map { it.messageType })

        // Opening the chat again sends the queue in order, so the contact gets both texts and then
        // the link.
        val again = kit.open(ana, bia)
        waitFor("flushed") { again.rows.size == 3 && again.rows.all { it.id > 0 } }
        assertFalse(again.binding.textPendingBanner.isVisible)
        assertTrue(PendingMessageStore.all().isEmpty())
        assertEquals(listOf("text", "text", "link"), fetchAs(bia, ana.id).map { it.message_type })
    }

    @Test
    fun scrollingToTheTopPrependsTheNextOlderPage() {
        MessageCache.put(bia.id, (1L..150L).map {
            MessageDto(it, bia.id, ana.id, "m$it", message_type = "text", timestamp = "2026-01-01 10:00:00")
        })
        // Marking a full sync as just done keeps this open from running one, so the cached 150
        // rows stay.
        PrefsManager.setChatFullSyncNow(bia.id)
        val chat = kit.open(ana, bia)
        waitFor("first page") { chat.rows.size == 100 }
        // The first page holds the newest 100 of 150, ids 51 to 150.
        assertEquals(51L, chat.rows.first().id)
        chat.rowView(99)
        // The last row is bound and then the list is scrolled far up to the top, which loads the
        // remaining 50, ids 1 to 50.
        chat.binding.recyclerMessages.scrollBy(0, -1_000_000)
        waitFor("older page") { chat.rows.size == 150 }
        assertEquals(1L, chat.rows.first().id)
    }

    @Test
    fun clearEmptiesTheChatHereAndOnTheServer() {
        kit.say(bia, ana, "a apagar")
        val chat = kit.open(ana, bia)
        waitFor("row") { chat.rows.size == 1 }
        // The menu action asks for confirmation before anything is cleared.
        chat.binding.toolbarChat.menu.performIdentifierAction(R.id.action_clear, 0)
        confirmLatestDialog()
        waitFor("cleared") { chat.rows.isEmpty() && MessageCache.count(bia.id) == 0 }
        // The server no longer returns the message to bia either.
        assertTrue(fetchAs(bia, ana.id).isEmpty())
    }

    @Test
    fun deleteContactAfterConfirmLeavesTheChat() {
        val chat = kit.open(ana, bia)
        chat.binding.toolbarChat.menu.performIdentifierAction(R.id.action_delete_contact, 0)
        assertEquals(chat.getString(R.string.delete_contact_confirm),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        confirmLatestDialog()
        waitFor("finished") { chat.isFinishing }
        assertEquals(chat.getString(R.string.contact_deleted), ShadowToast.getTextOfLatestToast())
        rule.use(ana)
        // ana's chat list is empty once the contact is deleted.
        assertTrue(kit.repo.fetchChats().getOrThrow().isEmpty())
    }

    @Test
    fun aReceivedRequestIsAcceptedHereWhileTheSenderWaits() {
        val cris = rule.signUp("cris")
        // cris, the latest sign-up, asks ana. cris's screen shows the waiting banner, and ana's
        // shows the pending one with an accept dialog.
        kit.repo.addContact("ana").getOrThrow()
        val waiting = kit.open(cris, ana, status = "sent")
        assertEquals(waiting.getString(R.string.waiting_contact_accept), waiting.binding.textPendingBanner.text.toString())

        val chat = kit.open(ana, cris, status = "pending")
        assertEquals(chat.getString(R.string.pending_contact), chat.binding.textPendingBanner.text.toString())
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(chat.getString(R.string.accept_contact), ask.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        confirmLatestDialog()
        waitFor("accepted") { !chat.binding.textPendingBanner.isVisible }
        rule.use(ana)
        // The server now records the contact as accepted.
        assertEquals("accepted", kit.repo.fetchChats().getOrThrow().single { it.id == cris.id }.status)
    }

    private companion object {
        /**
         * Failure reply whose error text is what the failed-send toast shows.
         */
        const val FAIL = """{"success":false,"error":"fora do ar"}"""
    }
}
