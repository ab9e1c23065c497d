/*
 * Runs the typing-status call on the IO dispatcher, off the caller's thread.
 */
package com.torveno.ui.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatActivity.sendTypingInBackground() {
    withContext(Dispatchers.IO) {
        sendTypingStatus()
    }
}
