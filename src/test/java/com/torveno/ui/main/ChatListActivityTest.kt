/*
 * Covers the contact list screen against the chat rule's server. Before each test, ana and bia are
 * made contacts and bia leaves ana one unread message. Each test opens ChatListActivity as ana and
 * waits for the asynchronous fetch to fill the RecyclerView. It then drives rows, dialogs and
 * menus and checks the activities started, ChatListCache and the requests the server received.
 * ChatListCache is cleared first because it persists across tests.
 */
package com.torveno.ui.main

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.torveno.ChatServerRule
import com.torveno.R
import com.torveno.data.ChatItemDto
import com.torveno.data.ChatListCache
import com.torveno.data.PrefsManager
import com.torveno.data.RondoniaRepository
import com.torveno.data.UserDto
import com.torveno.sync.MessageSyncService
import com.torveno.ui.adapter.ChatListAdapter
import com.torveno.ui.auth.LoginActivity
import com.torveno.ui.chat.ChatActivity
import com.torveno.ui.profile.ProfileActivity
import com.torveno.ui.settings.SettingsActivity
import com.torveno.ui.share.ShareReceiveActivity
import com.torveno.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatListActivityTest {

    @get:Rule val chat = ChatServerRule()
    private val repo = RondoniaRepository()
    private lateinit var ana: UserDto
    private lateinit var bia: UserDto

    /** Ana and Bia as contacts, with one unread message from Bia; Ana's session in use. */
    @Before
    fun contacts() {
        ChatListCache.clear()
        bia = chat.signUp("bia")
        ana = chat.signUp("ana")
        // This runs as ana without use(ana), relying on the last signUp leaving the new user
        // active; swapping the two sign-ups would add the contact from bia's account.
        repo.addContact("bia").getOrThrow()
        chat.use(bia)
        repo.acceptContact(ana.id).getOrThrow()
        repo.sendText(ana.id, "oi ana").getOrThrow()
        chat.use(ana)
    }

    private fun open(intent: Intent? = null) =
        Robolectric.buildActivity(ChatListActivity::class.java, intent).setup().get()

    private val ChatListActivity.chats
        get() = (findViewById<RecyclerView>(R.id.recyclerChats).adapter as ChatListAdapter).currentList

    private fun ChatListActivity.row(): View {
        val list = findViewById<RecyclerView>(R.id.recyclerChats)
        // The fetch is asynchronous, so row() waits for the first item before measuring.
        waitFor { list.adapter!!.itemCount > 0 }
        // The list is measured and laid out by hand because no view holder exists until layout
        // runs.
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(0)!!.itemView
    }

    private fun ChatListActivity.next() = shadowOf(this).nextStartedActivity

    private fun toast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun cacheShowsAtOnceAndFetchErrorsAreShown() {
        val cached = listOf(ChatItemDto(7, "caio", status = "accepted"))
        ChatListCache.put(cached)
        chat.answering("""{"success":false,"error":"Falhou"}""") {
            val activity = open()
            toast("Falhou")
            // The fetch failed, so the list still holds exactly the cached items shown at start.
            assertEquals(cached, activity.chats)
        }
    }

    @Test
    fun listShowsLastMessageAndUnreadBadgeAndOpensTheChat() {
        val activity = open()
        val row = activity.row()
        assertEquals("bia", row.findViewById<TextView>(R.id.textNickname).text.toString())
        assertEquals("oi ana", row.findViewById<TextView>(R.id.textLastMessage).text.toString())
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.badgeUnread).visibility)
        assertEquals(Typeface.BOLD, row.findViewById<TextView>(R.id.textNickname).typeface.style)
        // A successful fetch writes the shown list back to the cache.
        assertEquals(activity.chats, ChatListCache.get())

        row.performClick()
        val started = activity.next()
        assertEquals(ChatActivity::class.java.name, started.component!!.className)
        assertEquals(bia.id, started.getIntExtra(ChatActivity.EXTRA_CONTACT_ID, 0))
        assertEquals("bia", started.getStringExtra(ChatActivity.EXTRA_CONTACT_NAME))
        assertEquals("accepted", started.getStringExtra(ChatActivity.EXTRA_CONTACT_STATUS))
        // Opened normally, the chat gets no shared text.
        assertNull(started.getStringExtra(ChatActivity.EXTRA_SHARED_TEXT))
    }

    /** Opens the add-contact dialog and types [query]; gives the dialog and its result list. */
    private fun ChatListActivity.addDialog(query: String): Pair<AlertDialog, ListView> {
        findViewById<View>(R.id.fabAddContact).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The custom view's first child is the query field and its second the result list; the
        // helper depends on that order.
        val content = dialog.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as ViewGroup
        (content.getChildAt(0) as EditText).setText(query)
        return dialog to content.getChildAt(1) as ListView
    }

    @Test
    fun addsTheChosenContactAndShowsTheRefusal() {
        chat.signUp("cris")
        chat.use(ana)
        val activity = open()
        val results = activity.addDialog("cri").second
        waitFor { results.adapter.count == 1 }
        assertEquals("cris", results.adapter.getItem(0))
        results.performItemClick(results, 0, 0)
        // The new contact appears with status "sent" until it is accepted.
        waitFor { activity.chats.any { it.nickname == "cris" && it.status == "sent" } }

        // With no match, pressing the positive button reports that the user was not found.
        activity.addDialog("ninguem").first.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        toast("Usuário não encontrado")
    }

    @Test
    fun longPressDeletesTheContact() {
        val activity = open()
        activity.row().performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { activity.chats.isEmpty() }
        toast(activity.getString(R.string.contact_deleted))
    }

    @Test
    fun menusOpenTheirScreensAndLogOutClearsEverything() {
        val activity = open()
        activity.row()
        activity.findViewById<View>(R.id.btnSettings).performClick()
        assertEquals(SettingsActivity::class.java.name, activity.next().component!!.className)

        fun pick(id: Int) {
            activity.findViewById<View>(R.id.btnMore).performClick()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            // The popup's listener is called directly with the item, since the shadow shows no
            // real menu to click.
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id))
        }
        pick(R.id.action_profile)
        assertEquals(ProfileActivity::class.java.name, activity.next().component!!.className)

        pick(R.id.action_logout)
        waitFor { activity.isFinishing }
        assertFalse(PrefsManager.isLoggedIn())
        assertNull(ChatListCache.get())
        // Logging out also sends an "offline" action to the server and stops the sync service.
        assertTrue(chat.server.received.any { it.fields["action"] == "offline" })
        assertEquals(MessageSyncService::class.java.name,
            shadowOf(activity.application).nextStoppedService.component!!.className)
        val login = activity.next()
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // The flags must equal exactly NEW_TASK and CLEAR_TASK, so login starts a fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
    }

    @Test
    fun sharedTextOpensThePickedChatWithIt() {
        // The shared text has spaces around it; the chat gets it trimmed.
        val share = Robolectric.buildActivity(ShareReceiveActivity::class.java,
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, " veja isto ")).setup().get()
        val activity = open(shadowOf(share).nextStartedActivity)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        // While a share is waiting, the toolbar asks for a contact; the subtitle is cleared once
        // one is picked.
        assertEquals(activity.getString(R.string.share_pick_contact), toolbar.subtitle)

        activity.row().performClick()
        assertNull(toolbar.subtitle)
        val chatScreen = Robolectric.buildActivity(ChatActivity::class.java, activity.next()).setup().get()
        assertEquals("veja isto", chatScreen.binding.editMessage.text.toString())
    }
}
