/*
 * Checks the settings screen's PIN and dark-mode switches under Robolectric by setting views,
 * clicking save and reading PrefsManager afterwards. save builds a fresh activity for each call
 * and returns it, so a test can check both the persisted values and whether the screen closed.
 */
package com.torveno.ui.settings

import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.torveno.R
import com.torveno.data.PrefsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    /**
     * Callers check isFinishing on the result: an accepted save closes the screen, and a refused
     * one leaves it open.
     */
    private fun save(pinOn: Boolean, pin: String) = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().apply {
        findViewById<CompoundButton>(R.id.switchPinLock).isChecked = pinOn
        findViewById<TextView>(R.id.editPinSetting).text = pin
        findViewById<TextView>(R.id.btnSaveSettings).performClick()
    }

    @Test
    fun pinOnWithFourToEightCharacters() {
        // Eight characters is the upper end of the accepted 4 to 8 range, and the PIN is stored
        // exactly as typed.
        assertTrue(save(true, "12345678").isFinishing)
        assertTrue(PrefsManager.isPinConfigured())
        assertEquals("12345678", PrefsManager.getPin())
    }

    @Test
    fun shortPinIsRefused() {
        // Three digits fall below the minimum, so the screen stays open and PIN lock stays off.
        assertFalse(save(true, "123").isFinishing)
        assertEquals("PIN deve ter 4 a 8 dígitos", ShadowToast.getTextOfLatestToast())
        assertFalse(PrefsManager.getPinEnabled())
    }

    @Test
    fun pinOffClearsPin() {
        PrefsManager.savePinSettings(true, "4321")
        // Saving with the switch off and an empty field must wipe the PIN stored just before,
        // leaving an empty string.
        save(false, "")
        assertFalse(PrefsManager.isPinConfigured())
        assertEquals("", PrefsManager.getPin())
    }

    @Test
    fun darkModeIsStoredAndApplied() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // One click turns the switch on without pressing save; both the stored flag and the
        // process-wide AppCompat night mode must change at once.
        activity.findViewById<CompoundButton>(R.id.switchDarkMode).performClick()
        assertTrue(PrefsManager.getDarkModeEnabled())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }
}
