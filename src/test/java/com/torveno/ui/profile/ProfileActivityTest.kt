/*
 * Drives the profile screen under Robolectric against a chat server provided by a JUnit rule, with
 * an account named "ana" created before each test. Each test opens the screen through open, which
 * waits until the fetched nickname appears, then acts on the views and polls PrefsManager until
 * the background work has stored its result.
 */
package com.torveno.ui.profile

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.core.content.FileProvider
import com.torveno.ChatServerRule
import com.torveno.R
import com.torveno.data.PrefsManager
import com.torveno.waitFor
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {

    @get:Rule val chat = ChatServerRule()

    @Before
    fun signUp() {
        // This nickname is the one open waits to see in the field, so the two must stay in step.
        chat.signUp("ana")
    }

    /** The profile screen once fetchMe has filled the nickname. */
    private fun open() = Robolectric.buildActivity(ProfileActivity::class.java).setup().get().also {
        // setup returns before the nickname has arrived, so acting on the field earlier would race
        // with that fetch.
        waitFor { it.nickname.text.toString() == "ana" }
    }

    private val ProfileActivity.nickname get() = findViewById<EditText>(R.id.editNickname)

    @Test
    fun savesTheNicknameAndShowsTheRefusal() {
        val activity = open()
        activity.nickname.setText("anabela")
        activity.findViewById<View>(R.id.btnSaveProfile).performClick()
        waitFor { PrefsManager.getNickname() == "anabela" }

        // Two letters fall under the three-character minimum named in the toast, so this save must
        // be refused and the stored nickname must still be "anabela".
        activity.nickname.setText("ab")
        activity.findViewById<View>(R.id.btnSaveProfile).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "O apelido precisa de pelo menos 3 caracteres" }
        assertEquals("anabela", PrefsManager.getNickname())
    }

    @Test
    fun pickedPhotoIsUploadedAndStored() {
        val activity = open()
        val image = File(activity.cacheDir, "picked.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        activity.findViewById<View>(R.id.btnChangePhoto).performClick()
        // Clicking change photo must start a picker for any image type; the test reads back that
        // intent to answer it.
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("image/*", pick.type)

        // The result carries a content URI from the app's FileProvider authority for the 3-byte
        // file written above.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(activity, "com.torveno.fileprovider", image)))
        waitFor { PrefsManager.getProfilePicUrl() != null }
        val url = PrefsManager.getProfilePicUrl()!!
        // The stored URL must name a profile picture under the server's uploads path, and fetching
        // it must give a non-empty body.
        assertTrue(url.startsWith(chat.server.baseUrl + "uploads/pfp_"))
        assertTrue(URL(url).readBytes().isNotEmpty())
    }
}
