/*
 * Polls the server for new messages while a session exists and runs as a started Android service.
 * Each tick runs on the main-thread handler, hands one network poll to a single background thread
 * and schedules the next tick INTERVAL_MS later; the tick ends the service once PrefsManager
 * reports no login. A poll fetches messages after the stored cursor, caches each under the other
 * party's id, posts a notification for incoming ones and then moves the cursor forward. Calling
 * start again restarts the tick loop instead of adding a second one.
 */
package com.torveno.sync

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.torveno.R
import com.torveno.data.MessageCache
import com.torveno.data.MessageDto
import com.torveno.data.PrefsManager
import com.torveno.data.RondoniaRepository
import com.torveno.ui.chat.ChatActivity
import java.util.concurrent.Executors

/**
 * Background message sync: polls the server for new incoming messages, stores them under their
 * conversation and posts a notification for each one.
 */
class MessageSyncService : Service() {

    /**
     * Ticks are scheduled on the main looper; only pollOnce runs on the executor.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs queued polls one after another, so two polls never read or advance the
     * cursor at the same time, even when one takes longer than INTERVAL_MS.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val repo = RondoniaRepository()

    private val pollRunnable = object : Runnable {
        override fun run() {
            // Checked on every tick, so a logout ends the service at the next tick; returning
            // without re-posting also ends the loop.
            if (!PrefsManager.isLoggedIn()) {
                stopSelf()
                return
            }
            executor.execute { pollOnce() }
            // The next tick counts from this one, not from the end of the poll, so a slow poll
            // does not stretch the interval; it only queues behind the running one.
            handler.postDelayed(this, INTERVAL_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Notification channels exist only from Android 8; on older versions the builder's channel
        // id has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.notifications), NotificationManager.IMPORTANCE_HIGH)
            )
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Removing the pending tick first means a repeated start runs one poll at once and keeps a
        // single loop; START_STICKY asks the system to restart the service after it is killed.
        handler.removeCallbacks(pollRunnable)
        handler.post(pollRunnable)
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(pollRunnable)
        // shutdown takes no new polls but lets a running one finish.
        executor.shutdown()
        super.onDestroy()
    }

    private fun pollOnce() {
        // On failure the cursor stays put, so the next tick asks for the same range again; an
        // empty list leaves the cursor unchanged because maxOfOrNull gives null.
        val messages = repo.pollMessages(PrefsManager.getLastPollMessageId()).getOrNull() ?: return
        val myId = PrefsManager.getUserId()
        for (msg in messages) {
            // The conversation is keyed by the other party: with my id 7, a message 7→12 and a
            // message 12→7 both go under 12.
            val contactId = if (msg.sender_id == myId) msg.receiver_id else msg.sender_id
            MessageCache.upsert(contactId, msg)
            // The user's own messages, such as ones sent from another device, are cached but raise
            // no notification.
            if (msg.sender_id != myId && PrefsManager.getNotificationsEnabled()) notify(contactId, msg)
        }
        messages.maxOfOrNull { it.id }?.let {
            // The cursor only moves forward, so an answer whose newest id is below the stored
            // cursor cannot move it back.
            if (it > PrefsManager.getLastPollMessageId()) PrefsManager.setLastPollMessageId(it)
        }
    }

    private fun notify(contactId: Int, msg: MessageDto) {
        val nickname = msg.sender_nickname.orEmpty()
        // NEW_TASK is needed because the intent is started from a service context.
        val open = Intent(this, ChatActivity::class.java).apply {
            putExtra(ChatActivity.EXTRA_CONTACT_ID, contactId)
            putExtra(ChatActivity.EXTRA_CONTACT_NAME, nickname)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The request code is the contact id, so each contact has one PendingIntent, and
        // FLAG_UPDATE_CURRENT gives a later message's extras to that contact's earlier
        // notifications. The message id is cut to Int for the notification id.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(getString(R.string.new_message))
            .setContentText(getString(R.string.from_sender, nickname))
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, contactId, open,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            .build()
        // One notification per message: the message id keeps them apart.
        runCatching { NotificationManagerCompat.from(this).notify(msg.id.toInt(), notification) }
    }

    companion object {
        private const val INTERVAL_MS = 15_000L
        /**
         * Used both to create the channel and to post into it, so the two must stay the same.
         */
        private const val CHANNEL_ID = "messages"

        fun start(context: Context) {
            // startService throws when the app is not allowed to start services (background on
            // Android 8+); sync is best effort, so that is ignored.
            runCatching {
                context.startService(Intent(context, MessageSyncService::class.java))
            }
        }
    }
}
