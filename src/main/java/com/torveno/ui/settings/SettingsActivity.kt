/*
 * Lets the user edit PIN lock, notification and dark-mode preferences, behind the same lock check
 * used elsewhere. onCreate redirects to LockActivity when AppSecurity.shouldShowLock says so. It
 * then loads the current values from PrefsManager into the switches and the PIN field.
 * Notifications and dark mode are written at once from their switch listeners. The PIN setting is
 * stored only when save() accepts it, so leaving without saving discards PIN edits.
 */
package com.torveno.ui.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.torveno.data.PrefsManager
import com.torveno.databinding.ActivitySettingsBinding
import com.torveno.security.AppSecurity
import com.torveno.ui.base.SecureActivity
import com.torveno.ui.lock.LockActivity
import com.torveno.util.ThemeHelper

class SettingsActivity : SecureActivity() {

    private lateinit var binding: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (AppSecurity.shouldShowLock()) {
            startActivity(Intent(this, LockActivity::class.java))
            finish()
            return
        }

        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbarSettings.setNavigationOnClickListener { finish() }

        // The switches are set before their listeners are attached, so loading the stored values
        // does not run the save or recreate logic below.
        binding.switchPinLock.isChecked = PrefsManager.getPinEnabled()
        binding.switchNotifications.isChecked = PrefsManager.getNotificationsEnabled()
        binding.switchDarkMode.isChecked = PrefsManager.getDarkModeEnabled()
        binding.editPinSetting.setText(PrefsManager.getPin())
        updatePinVisibility()

        // Turning the lock off clears the typed PIN, so turning it back on needs a fresh entry.
        binding.switchPinLock.setOnCheckedChangeListener { _, isChecked ->
            updatePinVisibility()
            if (!isChecked) {
                binding.editPinSetting.text?.clear()
            }
        }

        binding.switchNotifications.setOnCheckedChangeListener { _, isChecked ->
            PrefsManager.setNotificationsEnabled(isChecked)
            if (!isChecked) {
                AppSecurity.cancelNotifications(this)
            }
        }

        binding.switchDarkMode.setOnCheckedChangeListener { _, isChecked ->
            if (PrefsManager.getDarkModeEnabled() != isChecked) {
                PrefsManager.setDarkModeEnabled(isChecked)
                ThemeHelper.applySavedTheme()
                recreate()
            }
        }

        binding.btnSaveSettings.setOnClickListener { save() }
    }

    private fun updatePinVisibility() {
        binding.layoutPin.visibility =
            if (binding.switchPinLock.isChecked) View.VISIBLE else View.GONE
    }

    private fun save() {
        val pinEnabled = binding.switchPinLock.isChecked
        val newPin = binding.editPinSetting.text?.toString().orEmpty()

        // An enabled PIN must be 4 to 8 characters long; for example, "123" is rejected and
        // nothing is saved. Only the length is checked here.
        if (pinEnabled && (newPin.length !in 4..8)) {
            Toast.makeText(this, "PIN deve ter 4 a 8 dígitos", Toast.LENGTH_SHORT).show()
            return
        }

        // A disabled lock stores an empty PIN instead of keeping the old one.
        PrefsManager.savePinSettings(pinEnabled, if (pinEnabled) newPin else "")

        if (!pinEnabled) {
            // Clears any pending unlock so the lock screen is not demanded after the PIN is turned
            // off.
            PrefsManager.setNeedsUnlock(false)
        }

        // Writes the notifications value again, although its switch listener has already saved
        // each change.
        PrefsManager.setNotificationsEnabled(binding.switchNotifications.isChecked)

        Toast.makeText(this, "Salvo", Toast.LENGTH_SHORT).show()
        finish()
    }
}
