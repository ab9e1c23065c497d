/*
 * Keeps the logged-in user's presence current by sending a heartbeat every 45 seconds and an
 * offline notice when stopped. A main-looper handler does the timing, and a single-thread executor
 * runs the network calls one at a time off the handler's thread.
 */
package com.torveno.sync

import android.os.Handler
import android.os.Looper
import com.torveno.data.PrefsManager
import com.torveno.data.RondoniaRepository
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

object PresenceSync {
    private const val INTERVAL_MS = 45_000L

    private val handler = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor()
    private val repo = RondoniaRepository()

    /**
     * Reschedules itself after each run, so the loop ends only when stop removes it or the user is
     * found logged out at tick time. runCatching swallows request failures so they cannot break
     * the loop.
     */
    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            if (!PrefsManager.isLoggedIn()) return
            executor.execute {
                runCatching { repo.sendHeartbeat() }
            }
            handler.postDelayed(this, INTERVAL_MS)
        }
    }

    fun start() {
        if (!PrefsManager.isLoggedIn()) return
        // Removing any pending tick first keeps repeated start calls from running two loops at
        // once.
        handler.removeCallbacks(heartbeatRunnable)
        executor.execute { runCatching { repo.sendHeartbeat() } }
        handler.postDelayed(heartbeatRunnable, INTERVAL_MS)
    }

    fun stop(blocking: Boolean = false) {
        handler.removeCallbacks(heartbeatRunnable)
        if (!PrefsManager.isLoggedIn()) return
        val offline = {
            runCatching { repo.sendOffline() }
        }
        if (blocking) {
            runBlocking {
                // The request runs outside this scope, so the timeout lets the caller go while it ends.
                withTimeoutOrNull(3_000L) {
                    CoroutineScope(Dispatchers.IO).async {
                        offline()
                    }.await()
                }
            }
        } else {
            executor.execute { offline() }
        }
    }
}
