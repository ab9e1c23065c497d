/*
 * Receives text shared from other apps and forwards it to the chat list as an ACTION_SEND intent
 * that carries the text. Users without a session are sent to LoginActivity, and the shared content
 * is dropped. Missing or blank text just closes the activity.
 */
package com.torveno.ui.share

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.torveno.data.PrefsManager
import com.torveno.ui.auth.LoginActivity
import com.torveno.ui.main.ChatListActivity

class ShareReceiveActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!PrefsManager.isLoggedIn()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        val sharedText = extractSharedText(intent)
        if (sharedText.isNullOrBlank()) {
            finish()
            return
        }

        val toMain = Intent(this, ChatListActivity::class.java).apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, sharedText)
            // CLEAR_TOP brings forward an existing chat list instance in the task by clearing the
            // activities above it.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        startActivity(toMain)
        finish()
    }

    private fun extractSharedText(intent: Intent): String? {
        if (intent.action != Intent.ACTION_SEND) return null
        // A non-blank EXTRA_TEXT, after trimming, wins; otherwise EXTRA_SUBJECT is used, and the
        // result is null when both are absent or blank.
        return intent.getStringExtra(Intent.EXTRA_TEXT)?.trim()?.takeIf { it.isNotBlank() }
            ?: intent.getStringExtra(Intent.EXTRA_SUBJECT)?.trim()?.takeIf { it.isNotBlank() }
    }
}
