/*
 * Exercises the PIN lock screen, starting from the PrefsManager state set before each test: a
 * saved session, PIN 2468 enabled, and an unlock pending. typePin builds a fresh LockActivity,
 * enters the PIN and taps unlock. The tests then check whether AppSecurity.shouldShowLock still
 * asks for the lock, and where the screen went.
 */
package com.torveno.ui.lock

import android.view.View
import android.widget.TextView
import com.torveno.R
import com.torveno.data.PrefsManager
import com.torveno.security.AppSecurity
import com.torveno.ui.main.ChatListActivity
import com.torveno.ui.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LockActivityTest {

    @Before
    fun lockedWithPin() {
        PrefsManager.saveSession(1, "ana", "tok")
        PrefsManager.savePinSettings(true, "2468")
        PrefsManager.setNeedsUnlock(true)
    }

    private fun typePin(pin: String) = Robolectric.buildActivity(LockActivity::class.java).setup().get().apply {
        findViewById<TextView>(R.id.editPin).text = pin
        findViewById<View>(R.id.btnUnlock).performClick()
    }

    @Test
    fun rightPinUnlocksAndOpensChats() {
        // The right PIN clears the pending unlock, starts the chat list and finishes the lock
        // screen.
        val activity = typePin("2468")
        assertFalse(AppSecurity.shouldShowLock())
        assertEquals(ChatListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun wrongPinShowsErrorAndStaysLocked() {
        // The wrong PIN keeps the lock required and shows the error text.
        val error = typePin("1111").findViewById<TextView>(R.id.textPinError)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals("PIN incorreto", error.text.toString())
        assertTrue(AppSecurity.shouldShowLock())
    }

    @Test
    fun goingToBackgroundLocksAgain() {
        PrefsManager.setNeedsUnlock(false)
        // Starts unlocked; taking an ordinary screen through pause and stop is enough to require
        // the lock again.
        Robolectric.buildActivity(SettingsActivity::class.java).setup().pause().stop()
        assertTrue(AppSecurity.shouldShowLock())
    }
}
