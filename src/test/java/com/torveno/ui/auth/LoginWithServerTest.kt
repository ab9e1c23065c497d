/*
 * Checks that register and login from LoginActivity, against the local chat server, save a session
 * and start ChatListActivity. submit fills the form and clicks. It then runs the main looper until
 * a token is saved or ten seconds pass, and returns the class name of the next started activity,
 * or null if none started.
 */
package com.torveno.ui.auth

import android.os.Looper
import android.widget.TextView
import com.torveno.ChatServerRule
import com.torveno.R
import com.torveno.data.PrefsManager
import com.torveno.data.RondoniaRepository
import com.torveno.ui.main.ChatListActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginWithServerTest {

    @get:Rule val chat = ChatServerRule()

    /** Types into the login form, clicks [button] and waits for the saved session. */
    private fun submit(button: Int, nickname: String, password: String): String? {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.editNickname).text = nickname
        activity.findViewById<TextView>(R.id.editPassword).text = password
        activity.findViewById<TextView>(button).performClick()
        val deadline = System.currentTimeMillis() + 10_000
        // An empty token means no session yet. Reaching the deadline ends the loop without
        // failing, leaving the assertions to report a missing session or activity.
        while (PrefsManager.getToken().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return shadowOf(activity).nextStartedActivity?.component?.className
    }

    @Test
    fun registeringSavesTheSessionAndOpensTheChats() {
        assertEquals(ChatListActivity::class.java.name, submit(R.id.btnRegister, "carla", "segredo"))
        assertEquals("carla", PrefsManager.getNickname())
    }

    @Test
    fun loggingInSavesTheSessionAndOpensTheChats() {
        // The account is registered through the repository first, so only the login button's path
        // runs through the screen; the saved user id must match.
        val user = RondoniaRepository().register("davi", "segredo").getOrThrow()
        assertEquals(ChatListActivity::class.java.name, submit(R.id.btnLogin, "davi", "segredo"))
        assertEquals(user.id, PrefsManager.getUserId())
    }
}
