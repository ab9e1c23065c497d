/*
 * Checks LoginActivity on its own, with no server. It covers the theme, the hidden error line and
 * the button label on open, and the local checks that reject input before any request is made.
 * Each test gets a freshly built and set-up activity, and type fills both text fields directly.
 */
package com.torveno.ui.auth

import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.torveno.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    private val error get() = activity.findViewById<TextView>(R.id.textError)

    private fun type(nickname: String, password: String) {
        activity.findViewById<TextView>(R.id.editNickname).text = nickname
        activity.findViewById<TextView>(R.id.editPassword).text = password
    }

    @Test
    fun opensWithItsLayoutAndTheme() {
        assertEquals(R.style.Theme_Rondonia, activity.applicationInfo.theme)
        assertEquals(View.GONE, error.visibility)
        assertEquals(activity.getString(R.string.login),
            activity.findViewById<MaterialButton>(R.id.btnLogin).text.toString())
    }

    @Test
    fun loginRefusesEmptyFields() {
        // Whitespace counts as empty: a blank nickname still shows the error even with a password.
        type("  ", "secret")
        activity.findViewById<View>(R.id.btnLogin).performClick()
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals("Preencha apelido e senha", error.text.toString())
    }

    @Test
    fun registrationRefusesShortNicknameOrPassword() {
        // The three-letter nickname passes; the three-character password falls below the
        // four-character minimum.
        type("ana", "123")
        activity.findViewById<View>(R.id.btnRegister).performClick()
        assertEquals("Apelido min 3, senha min 4", error.text.toString())
    }
}
