/*
 * Checks the background side of the app against the local chat server. MessageSyncService polls
 * for new messages, stores them and may post a notification. PresenceSync reports heartbeat and
 * offline as an activity enters and leaves the foreground, and a blocking stop returns while a
 * slow server still holds the request. Sessions are switched with chat.use, so who acts depends on
 * the latest call.
 */
package com.torveno.sync

import android.app.NotificationManager
import com.torveno.ChatServerRule
import com.torveno.data.MessageCache
import com.torveno.data.PrefsManager
import com.torveno.data.RondoniaRepository
import com.torveno.ui.settings.SettingsActivity
import com.torveno.waitFor
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundSyncTest {

    @get:Rule val chat = ChatServerRule()
    private val repo = RondoniaRepository()

    /** bia, a contact of ana, sends ana [text]; the session is ana's again. */
    private fun messageFromBia(text: String): Int {
        val ana = chat.signUp("ana")
        val bia = chat.signUp("bia")
        // bia signed up last, so her session adds ana and sends the message; ana's session is put
        // back before returning.
        repo.addContact("ana").getOrThrow()
        repo.sendText(ana.id, text).getOrThrow()
        chat.use(ana)
        return bia.id
    }

    private fun poll() {
        // One start command begins a poll whose results are awaited with waitFor, not at once.
        Robolectric.buildService(MessageSyncService::class.java).create().startCommand(0, 1)
    }

    private val notifications
        get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
            .allNotifications

    @Test
    fun incomingMessageIsPolledStoredAndNotified() {
        val bia = messageFromBia("oi ana")
        poll()
        waitFor("the notification") { notifications.isNotEmpty() }
        assertEquals(listOf("oi ana"), MessageCache.getRecentForUi(bia).map { it.content })
        // The poll cursor ends at the newest stored message id for that contact.
        assertEquals(MessageCache.getMaxMessageId(bia), PrefsManager.getLastPollMessageId())
        assertEquals("De bia", shadowOf(notifications.single()).contentText)
    }

    @Test
    fun withNotificationsOffTheMessageIsOnlyStored() {
        val bia = messageFromBia("sem aviso")
        PrefsManager.setNotificationsEnabled(false)
        poll()
        // With no notification to wait for, the poll cursor moving past 0 shows that the poll has
        // finished.
        waitFor("the poll") { PrefsManager.getLastPollMessageId() > 0 }
        assertEquals(1, MessageCache.count(bia))
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun presenceFollowsTheAppInAndOutOfTheForeground() {
        val ana = chat.signUp("ana")
        val bia = chat.signUp("bia")
        repo.addContact("ana").getOrThrow()
        chat.use(ana)
        // Waits for ana's presence request, then asks the server, as bia, whether ana is online,
        // and switches back to ana.
        fun anaOnlineForBia(action: String): Boolean? {
            waitFor(action) { chat.server.received.any { it.fields["action"] == action } }
            chat.use(bia)
            return repo.fetchMessages(ana.id).getOrThrow().contactPresence?.is_online.also { chat.use(ana) }
        }
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        assertEquals(true, anaOnlineForBia("heartbeat"))
        // Pausing and stopping the only activity leads to an offline request.
        screen.pause().stop()
        assertEquals(false, anaOnlineForBia("offline"))
    }

    @Test
    fun aBlockingStopLetsTheCallerGoWhileASlowServerHoldsTheRequest() {
        chat.signUp("ana")
        val release = CountDownLatch(1)
        val answered = AtomicBoolean(false)
        val slow = chat.page("""{"success":true}""", "application/json") {
            release.await(25, TimeUnit.SECONDS)
            answered.set(true)
        }
        chat.pointAt("http://127.0.0.1:${slow.address.port}/")
        // The server holds its reply for up to 25 seconds, so answered still being false once this
        // returns shows that the stop did not wait for it.
        PresenceSync.stop(blocking = true)
        assertFalse(answered.get())
        release.countDown()
        // The latch is released first, so the held handler can end before the server stops.
        slow.stop(1)
    }
}
