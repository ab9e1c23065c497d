/*
 * Home screen for the user's conversations. The adapter starts with the cached list, and every
 * resume fetches the server's list on the IO dispatcher, then replaces both the cache and the
 * rows. Tapping a row opens ChatActivity with the contact's extras, plus any text another app
 * shared through ACTION_SEND. Adding and deleting contacts call the repository off the main
 * thread, reload the list on success and show a toast on failure. The overflow menu leads to
 * profile, settings and logout, which stops syncing and wipes the stored session and caches before
 * returning to login.
 */
package com.torveno.ui.main

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.Toast
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.torveno.R
import com.torveno.data.ChatItemDto
import com.torveno.data.ChatListCache
import com.torveno.data.MessageCache
import com.torveno.data.PendingMessageStore
import com.torveno.data.PrefsManager
import com.torveno.data.RondoniaRepository
import com.torveno.databinding.ActivityChatListBinding
import com.torveno.security.AppSecurity
import com.torveno.sync.MessageSyncService
import com.torveno.sync.PresenceSync
import com.torveno.ui.adapter.ChatListAdapter
import com.torveno.ui.auth.LoginActivity
import com.torveno.ui.base.SecureActivity
import com.torveno.ui.chat.ChatActivity
import com.torveno.ui.profile.ProfileActivity
import com.torveno.ui.settings.SettingsActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Home screen with the conversations: the cached list at once, the server's on every resume.
 */
class ChatListActivity : SecureActivity() {

    /**
     * Each repository call below runs inside withContext(Dispatchers.IO) and returns a Result that
     * is unpacked back on the main thread.
     */
    private val repo = RondoniaRepository()
    private lateinit var binding: ActivityChatListBinding
    private lateinit var adapter: ChatListAdapter

    /** Text shared from another app, waiting for the user to pick the chat it goes to. */
    private var shareText: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The cached list, or an empty one, fills the screen before the network answers; loadChats
        // replaces it on resume. Row taps go to openChat and delete actions go to confirmDelete.
        adapter = ChatListAdapter(ChatListCache.get().orEmpty(), ::openChat, ::confirmDelete)
        binding.recyclerChats.adapter = adapter

        // Only the intent that created this screen is read here, and its text stays in shareText
        // until a chat is picked.
        if (intent.action == Intent.ACTION_SEND) {
            shareText = intent.getStringExtra(Intent.EXTRA_TEXT)
            binding.toolbar.subtitle = getString(R.string.share_pick_contact)
        }

        binding.fabAddContact.setOnClickListener { showAddContact() }
        binding.btnSettings.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        binding.btnMore.setOnClickListener { showMoreMenu() }
    }

    override fun onResume() {
        super.onResume()
        // SecureActivity finishes this screen when the lock has to show.
        if (!isFinishing) loadChats()
    }

    private fun loadChats() {
        lifecycleScope.launch {
            // The cache is written before the rows are updated, so the next onCreate starts from
            // this list.
            withContext(Dispatchers.IO) { repo.fetchChats() }.onSuccess { chats ->
                ChatListCache.put(chats)
                adapter.submitList(chats)
            }.onFailure { showError(it) }
        }
    }

    /** The status goes along so the chat can tell a pending contact. */
    private fun openChat(chat: ChatItemDto) {
        startActivity(Intent(this, ChatActivity::class.java).apply {
            putExtra(ChatActivity.EXTRA_CONTACT_ID, chat.id)
            putExtra(ChatActivity.EXTRA_CONTACT_NAME, chat.nickname)
            putExtra(ChatActivity.EXTRA_CONTACT_PHOTO, chat.profile_pic)
            putExtra(ChatActivity.EXTRA_CONTACT_STATUS, chat.status)
            // Only the first chat opened after a share receives the text. Clearing it right after,
            // along with the subtitle prompt, keeps later taps from carrying it again.
            shareText?.let { putExtra(ChatActivity.EXTRA_SHARED_TEXT, it) }
        })
        shareText = null
        binding.toolbar.subtitle = null
    }

    private fun confirmDelete(chat: ChatItemDto) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.delete_contact)
            .setMessage(R.string.delete_contact_confirm)
            .setPositiveButton(R.string.delete_contact) { _, _ -> deleteContact(chat.id) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Like the chat screen's delete: local messages go only after the server confirms. */
    private fun deleteContact(contactId: Int) {
        lifecycleScope.launch {
            // Nothing local is removed until the server call succeeds; a failure leaves the
            // messages and the pending queue as they were.
            withContext(Dispatchers.IO) { repo.deleteContact(contactId) }.onSuccess {
                withContext(Dispatchers.IO) {
                    MessageCache.clear(contactId)
                    // Each pending entry for this contact is removed by its own localId, so queued
                    // messages are not sent to a contact that no longer exists.
                    PendingMessageStore.forContact(contactId).forEach { PendingMessageStore.remove(it.localId) }
                }
                Toast.makeText(this@ChatListActivity, R.string.contact_deleted, Toast.LENGTH_SHORT).show()
                // Reloading from the server drops the deleted contact's row.
                loadChats()
            }.onFailure { showError(it) }
        }
    }

    /** Users matching the typed text are listed as it changes; a tap or the button adds one. */
    private fun showAddContact() {
        val input = EditText(this).apply {
            hint = getString(R.string.search_nickname)
            isSingleLine = true
        }
        val results = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1)
        val list = ListView(this).apply { adapter = results }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(input)
            addView(list)
        }
        // show() returns the dialog, and the list's click handler needs it to close the dialog
        // before adding the tapped nickname.
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.add_contact)
            .setView(content)
            .setPositiveButton(R.string.add_contact) { _, _ -> addContact(input.text.toString().trim()) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        list.setOnItemClickListener { _, _, position, _ ->
            dialog.dismiss()
            // The list holds nicknames only, so the tapped text goes to addContact just as if it
            // had been typed.
            addContact(results.getItem(position).orEmpty())
        }
        // One job per dialog. Each text change cancels the previous search, so a slow answer to an
        // older query cannot overwrite the results of a newer one.
        var search: Job? = null
        input.doAfterTextChanged { text ->
            search?.cancel()
            val query = text?.toString()?.trim().orEmpty()
            search = lifecycleScope.launch {
                // An empty query clears the list without a request. A failed search also shows an
                // empty list rather than an error.
                val users = if (query.isEmpty()) emptyList()
                else withContext(Dispatchers.IO) { repo.searchUsers(query) }.getOrDefault(emptyList())
                results.clear()
                results.addAll(users.map { it.nickname })
            }
        }
    }

    private fun addContact(nickname: String) {
        // A blank field, for example when the positive button is pressed with nothing typed, does
        // nothing and shows no message.
        if (nickname.isEmpty()) return
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { repo.addContact(nickname) }
                .onSuccess { loadChats() }
                .onFailure { showError(it) }
        }
    }

    private fun showMoreMenu() {
        PopupMenu(this, binding.btnMore).apply {
            inflate(R.menu.menu_more)
            setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.action_profile -> startActivity(Intent(this@ChatListActivity, ProfileActivity::class.java))
                    R.id.action_settings -> startActivity(Intent(this@ChatListActivity, SettingsActivity::class.java))
                    R.id.action_logout -> logout()
                }
                // Returning true consumes every click, including item ids not matched above.
                true
            }
        }.show()
    }

    /**
     * The offline report needs the token, so it is sent (blocking, off the main thread) before the
     * session is cleared. clearSession empties the whole preferences file, which also holds the
     * pending queue and the view-once marks.
     */
    private fun logout() {
        // The sync service is stopped before the session data it would use is cleared.
        stopService(Intent(this, MessageSyncService::class.java))
        lifecycleScope.launch {
            // Presence stop, session wipe and message cache wipe run in this order on one IO
            // block. The main-thread steps below start only after all three finish.
            withContext(Dispatchers.IO) {
                PresenceSync.stop(blocking = true)
                PrefsManager.clearSession()
                MessageCache.clearAll()
            }
            ChatListCache.clear()
            AppSecurity.cancelNotifications(this@ChatListActivity)
            startActivity(Intent(this@ChatListActivity, LoginActivity::class.java).apply {
                // Clearing the task means Back from the login screen cannot return to this or any
                // other screen of the ended session.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
            finish()
        }
    }

    private fun showError(e: Throwable) {
        // Falls back to the fixed text "Erro" when the throwable has no message.
        Toast.makeText(this, e.message ?: "Erro", Toast.LENGTH_SHORT).show()
    }
}
