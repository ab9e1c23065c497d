/*
 * Tests the update prompt that the login screen shows after asking the server's app_version.php
 * endpoint. openLogin counts earlier version requests, starts the screen, waits for a new request
 * and then runs the main looper so the dialog raised by the answer can appear. One test covers an
 * optional update that is remembered once dismissed, and the other a forced update that stays up.
 */
package com.torveno.util

import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.torveno.ChatServerRule
import com.torveno.data.PrefsManager
import com.torveno.ui.auth.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppUpdateCheckerTest {

    @get:Rule val chat = ChatServerRule()

    /** Opens the login screen and waits for its update check to answer. */
    private fun openLogin(): AlertDialog? {
        // Clears earlier dialogs so getLatestDialog reports only one raised by this launch, or
        // null when none is.
        ShadowDialog.reset()
        // The count taken before launch lets the loop below notice the new request even when an
        // earlier launch in the same test already made one.
        val checks = chat.server.received.count { it.path == "app_version.php" }
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        // Waiting stops after 10 seconds instead of hanging; the caller's dialog check then
        // decides the outcome.
        val deadline = System.currentTimeMillis() + 10_000
        while (chat.server.received.count { it.path == "app_version.php" } == checks &&
            System.currentTimeMillis() < deadline) Thread.sleep(20)
        // Ten short sleeps with looper idling, about 200 ms in all, give the reply time to arrive
        // and post its dialog to the main looper.
        repeat(10) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        return ShadowDialog.getLatestDialog() as AlertDialog?
    }

    private fun AlertDialog.text() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun optionalUpdateIsOfferedUntilLaterIsChosen() {
        // A newer latest version with the default minimum should make the offer optional, with a
        // later button.
        chat.server.latestVersionCode = 43
        chat.server.latestVersionName = "1.17.0"
        val dialog = openLogin()!!
        assertTrue(dialog.text().startsWith("Versão 1.17.0"))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Choosing later stores the offered code 43, and a second launch with the same server
        // answer shows no dialog.
        assertEquals(43, PrefsManager.getDismissedUpdateVersionCode())
        assertNull(openLogin())
    }

    @Test
    fun forcedUpdateCannotBeDismissed() {
        chat.server.latestVersionCode = 43
        chat.server.minVersionCode = 43
        // Even with 43 already dismissed, a minimum of 43 forces the prompt, which must have no
        // later button and stay showing after both update and back.
        PrefsManager.setDismissedUpdateVersionCode(43)
        val dialog = openLogin()!!
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        dialog.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dialog.isShowing)
    }
}
