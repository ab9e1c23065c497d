/*
 * Acts as the entry gate that either sends the user straight to the chat list or asks for the
 * stored PIN first. onCreate picks the path from login state, AppSecurity.needsUnlock and whether
 * a PIN is configured. The PIN screen is inflated only when an unlock is needed and a PIN exists.
 * A matching entry calls AppSecurity.unlock before goToChats replaces this activity.
 */
package com.torveno.ui.lock

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.torveno.R
import com.torveno.data.PrefsManager
import com.torveno.databinding.ActivityLockBinding
import com.torveno.security.AppSecurity
import com.torveno.ui.main.ChatListActivity

class LockActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLockBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a session there is nothing to unlock, so the activity closes without opening the
        // chat list.
        if (!PrefsManager.isLoggedIn()) {
            finish()
            return
        }

        // Skips the PIN screen when no unlock is pending or no PIN exists; when no PIN exists,
        // AppSecurity.unlock is called first, even if needsUnlock was already false.
        if (!AppSecurity.needsUnlock || !PrefsManager.isPinConfigured()) {
            if (!PrefsManager.isPinConfigured()) {
                AppSecurity.unlock(this)
            }
            goToChats()
            return
        }

        binding = ActivityLockBinding.inflate(layoutInflater)
        setContentView(binding.root)
        refreshPinUi()

        binding.btnUnlock.setOnClickListener { tryUnlock() }
    }

    override fun onResume() {
        super.onResume()
        // Re-reads the PIN configuration each time the screen returns to the foreground and hides
        // any earlier error.
        refreshPinUi()
    }

    private fun refreshPinUi() {
        binding.textPinSetup.visibility =
            if (PrefsManager.isPinConfigured()) View.GONE else View.VISIBLE
        binding.textPinError.visibility = View.GONE
    }

    private fun tryUnlock() {
        binding.textPinError.visibility = View.GONE

        if (!PrefsManager.isPinConfigured()) {
            binding.textPinError.text = getString(R.string.pin_required)
            binding.textPinError.visibility = View.VISIBLE
            return
        }

        // Null field text becomes an empty string, so there is always a value to compare; the
        // match is exact, with no trimming.
        val typed = binding.editPin.text?.toString().orEmpty()
        if (typed == PrefsManager.getPin()) {
            AppSecurity.unlock(this)
            goToChats()
        } else {
            binding.textPinError.text = getString(R.string.wrong_pin)
            binding.textPinError.visibility = View.VISIBLE
        }
    }

    private fun goToChats() {
        startActivity(Intent(this, ChatListActivity::class.java))
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so pressing back does
        // not close the lock screen.
        moveTaskToBack(true)
    }
}
