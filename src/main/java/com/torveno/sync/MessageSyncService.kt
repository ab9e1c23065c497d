package com.torveno.sync

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Background message sync. For now only the start entry point exists; polling comes later.
 */
class MessageSyncService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    companion object {
        fun start(context: Context) {
            // startService throws when the app is not allowed to start services (background on
            // Android 8+); sync is best effort, so that is ignored.
            runCatching {
                context.startService(Intent(context, MessageSyncService::class.java))
            }
        }
    }
}
