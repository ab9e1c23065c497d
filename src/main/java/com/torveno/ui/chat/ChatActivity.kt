package com.torveno.ui.chat

import android.app.AlertDialog
import android.graphics.Canvas
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torveno.R
import com.torveno.data.ContactPresenceDto
import com.torveno.data.LinkPreviewDto
import com.torveno.data.MessageCache
import com.torveno.data.MessageDto
import com.torveno.data.MessageFetchResult
import com.torveno.data.PendingMessageStore
import com.torveno.data.PendingOutboundMessage
import com.torveno.data.PrefsManager
import com.torveno.data.ReactionPatchDto
import com.torveno.data.RondoniaRepository
import com.torveno.databinding.ActivityChatBinding
import com.torveno.databinding.ChatToolbarContactBinding
import com.torveno.ui.adapter.MessageAdapter
import com.torveno.ui.base.SecureActivity
import com.torveno.util.AvatarLoader
import com.torveno.util.LinkPreviewParser
import com.torveno.util.MessageTimeFormatter
import com.torveno.util.UrlDetector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One conversation. The pieces in this package work on its members: cached messages show at once,
 * the server catches up, a poll keeps the chat current and flushes queued sends.
 */
class ChatActivity : SecureActivity() {

    val repo = RondoniaRepository()
    lateinit var binding: ActivityChatBinding
    lateinit var adapter: MessageAdapter
    private lateinit var toolbarContact: ChatToolbarContactBinding

    var contactId: Int = 0
        private set

    /** Highest message id seen in this chat; fetches ask for messages after it. */
    var lastMessageId: Long = 0L

    private var contactName = ""
    private var contactStatus: String? = null
    private var replyTo: MessageDto? = null
    private var pollJob: Job? = null
    private var loadingOlder = false
    /** When the last typing ping went out; 0 while the server is not told that the user types. */
    private var typingSentAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        contactId = intent.getIntExtra(EXTRA_CONTACT_ID, 0)
        if (contactId <= 0) {
            finish()
            return
        }
        contactName = intent.getStringExtra(EXTRA_CONTACT_NAME).orEmpty()
        contactStatus = intent.getStringExtra(EXTRA_CONTACT_STATUS)
        binding = ActivityChatBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbarChat.setNavigationOnClickListener { finish() }
        toolbarContact = ChatToolbarContactBinding.inflate(layoutInflater, binding.toolbarChat, true)
        toolbarContact.textContactName.text = contactName
        AvatarLoader.load(toolbarContact.imageContactAvatar, intent.getStringExtra(EXTRA_CONTACT_PHOTO))
        binding.toolbarChat.inflateMenu(R.menu.menu_chat)
        binding.toolbarChat.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_clear -> confirm(R.string.clear_chat, null, R.string.clear_chat) {
                    ConfirmClearAction(this).run()
                    updatePendingBanner()
                }
                R.id.action_delete_contact -> confirm(
                    R.string.delete_contact, R.string.delete_contact_confirm, R.string.delete_contact
                ) { ConfirmDeleteContactAction(this).run() }
            }
            true
        }

        adapter = MessageAdapter(
            PrefsManager.getUserId(),
            contactName,
            onSingleViewClick = {},
            onReactionRequest = ::askReaction
        )
        binding.recyclerMessages.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        binding.recyclerMessages.adapter = adapter
        ItemTouchHelper(SwipeToReply()).attachToRecyclerView(binding.recyclerMessages)
        binding.recyclerMessages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy < 0 && !recyclerView.canScrollVertically(-1)) loadOlderPage()
            }
        })

        intent.getStringExtra(EXTRA_SHARED_TEXT)?.let { binding.editMessage.setText(it) }
        binding.editMessage.doAfterTextChanged { text ->
            if (text.isNullOrEmpty()) {
                stopTyping()
            } else if (typingSentAt == 0L || SystemClock.elapsedRealtime() - typingSentAt > TYPING_PING_MS) {
                typingSentAt = SystemClock.elapsedRealtime()
                lifecycleScope.launch { sendTypingInBackground() }
            }
        }
        binding.btnCancelReply.setOnClickListener { setReply(null) }
        binding.btnSend.setOnClickListener {
            val text = binding.editMessage.text?.toString()?.trim().orEmpty()
            if (text.isEmpty()) return@setOnClickListener
            val replyId = replyTo?.id
            binding.editMessage.text?.clear()
            setReply(null)
            lifecycleScope.launch { sendTextCoroutine(text, replyId) }
        }
        binding.textPendingBanner.setOnClickListener {
            if (contactStatus == STATUS_PENDING) askAcceptContact()
        }
        updatePendingBanner()
        if (contactStatus == STATUS_PENDING) askAcceptContact()

        lifecycleScope.launch {
            val local = withContext(Dispatchers.IO) { LoadLocalMessagesCall(this@ChatActivity).run() }
            showMessages(visibleForUi(local))
            lastMessageId = withContext(Dispatchers.IO) { LoadMaxLocalIdCall(this@ChatActivity).run() }
            // The server catches up from the cache's newest message, or from zero when a full
            // sync is due, which replaces the cached chat.
            val fullSync = System.currentTimeMillis() - PrefsManager.getChatFullSyncAt(contactId) > FULL_SYNC_MS
            val since = withContext(Dispatchers.IO) { syncSinceId(fullSync) }
            withContext(Dispatchers.IO) { fetchSyncResult(since) }.onSuccess { result ->
                applyFetch(result, fullSync)
                if (fullSync) PrefsManager.setChatFullSyncNow(contactId)
            }
            pollChat()
        }
        lifecycleScope.launchWhenStarted {
            while (true) {
                delay(POLL_INTERVAL_MS)
                pollChat()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        stopTyping()
    }

    /** Only messages between the user and this contact are shown. */
    fun visibleForUi(list: List<MessageDto>): List<MessageDto> =
        list.filter { it.sender_id == contactId || it.receiver_id == contactId }

    fun hideTyping() {
        binding.layoutTypingIndicator.visibility = View.GONE
    }

    /**
     * Sends the queued messages again, then fetches messages newer than lastMessageId and merges
     * them into the list and the cache. A poll still running is not started twice.
     */
    fun pollChat() {
        if (pollJob?.isActive == true) return
        pollJob = lifecycleScope.launch {
            flushPending()
            withContext(Dispatchers.IO) { fetchNewMessages() }.onSuccess { applyFetch(it) }
        }
    }

    private suspend fun applyFetch(result: MessageFetchResult, fullReplace: Boolean = false) {
        val visible = visibleForUi(result.messages)
        withContext(Dispatchers.IO) {
            if (fullReplace) MessageCache.clear(contactId)
            MessageCache.upsertAll(contactId, visible)
        }
        val hasNew = if (fullReplace) {
            showMessages(visible)
            true
        } else {
            adapter.mergeServerMessages(visible)
        }
        adapter.applyReactionPatches(result.reactionPatches)
        if (result.maxReactionEventId > 0) {
            PrefsManager.setReactionCursor(contactId, result.maxReactionEventId)
        }
        lastMessageId = maxOf(lastMessageId, visible.maxOfOrNull { it.id } ?: 0L)
        if (hasNew) scrollToBottom()
        if (result.contactTyping) binding.layoutTypingIndicator.visibility = View.VISIBLE else hideTyping()
        result.contactPresence?.let(::showPresence)
        val audioUrls = visible.filter { it.message_type == "audio" }.mapNotNull { it.media_url }
        if (audioUrls.isNotEmpty()) {
            prefetchAudioDurations(audioUrls)
            adapter.notifyAudioDurationsRefreshed()
        }
    }

    /** Replaces the rows with these messages, followed by the queued sends of this chat. */
    private fun showMessages(list: List<MessageDto>) {
        adapter.setMessages(list)
        PendingMessageStore.forContact(contactId).forEach { adapter.addMessage(pendingRow(it)) }
        scrollToBottom()
    }

    private fun showPresence(presence: ContactPresenceDto) {
        toolbarContact.textContactStatus.text =
            if (presence.is_online) getString(R.string.status_online) else MessageTimeFormatter.format(presence.last_seen)
    }

    /** Each queued entry that goes through replaces its pending row; the others stay queued. */
    private suspend fun flushPending() {
        for (entry in PendingMessageStore.forContact(contactId)) {
            // The entry leaves the queue as soon as it is sent, even if the screen closes meanwhile.
            withContext(Dispatchers.IO) {
                FlushPendingCall(entry, this@ChatActivity).run().onSuccess { PendingMessageStore.remove(entry.localId) }
            }.onSuccess { msg -> replaceLocal(entry.localId, msg) }
        }
        updatePendingBanner()
    }

    /** The server's message takes the place of the local row and goes into the cache. */
    private suspend fun replaceLocal(localId: Long, msg: MessageDto) {
        adapter.replacePending(localId, msg)
        withContext(Dispatchers.IO) { MessageCache.append(contactId, msg) }
        lastMessageId = maxOf(lastMessageId, msg.id)
    }

    private fun loadOlderPage() {
        if (loadingOlder) return
        loadingOlder = true
        lifecycleScope.launch {
            val older = withContext(Dispatchers.IO) { fetchOlderPage(adapter.oldestMessageId()) }
            PrependOlderMessagesCall(this@ChatActivity, older).run()
            loadingOlder = false
        }
    }

    fun queuePendingText(text: String, replyToId: Long?) {
        queuePending(
            PendingOutboundMessage(newLocalId(), contactId, "text", text = text, replyToId = replyToId)
        )
    }

    /** The link is queued as preview JSON (url plus caption), as OutboundMessageSender reads it. */
    fun queuePendingLink(text: String, url: String, replyToId: Long?) {
        val json = LinkPreviewParser.toJson(LinkPreviewDto(url = url, caption = UrlDetector.caption(text, url)))
        queuePending(
            PendingOutboundMessage(newLocalId(), contactId, "link", text = json, replyToId = replyToId)
        )
    }

    /** Stores the entry for a later retry and shows it as a pending row. */
    private fun queuePending(entry: PendingOutboundMessage) {
        PendingMessageStore.add(entry)
        adapter.addMessage(pendingRow(entry))
        scrollToBottom()
        updatePendingBanner()
    }

    private fun pendingRow(entry: PendingOutboundMessage) = MessageDto(
        id = entry.localId,
        sender_id = PrefsManager.getUserId(),
        receiver_id = contactId,
        content = entry.text ?: entry.imagePath ?: entry.videoPath ?: entry.audioPath.orEmpty(),
        message_type = entry.messageType,
        timestamp = "",
        pending_send = true,
        reply_to_id = entry.replyToId
    )

    /** The banner says that the contact request waits, or else how many sends are queued. */
    private fun updatePendingBanner() {
        val queued = PendingMessageStore.forContact(contactId).size
        val text = when {
            contactStatus == STATUS_PENDING -> getString(R.string.pending_contact)
            contactStatus == STATUS_WAITING -> getString(R.string.waiting_contact_accept)
            queued > 0 -> "${getString(R.string.sending_message)} ($queued)"
            else -> null
        }
        binding.textPendingBanner.text = text
        binding.textPendingBanner.isVisible = text != null
    }

    private fun askAcceptContact() {
        confirm(R.string.pending_contact, null, R.string.accept_contact) {
            withContext(Dispatchers.IO) { AcceptContactCall(this@ChatActivity).run() }
                .onSuccess {
                    contactStatus = null
                    updatePendingBanner()
                }
                .onFailure { toast(it.message) }
        }
    }

    private fun setReply(msg: MessageDto?) {
        replyTo = msg
        binding.layoutReplyBar.isVisible = msg != null
        if (msg == null) return
        binding.textReplyBarAuthor.text =
            if (msg.sender_id == PrefsManager.getUserId()) getString(R.string.reply_you) else msg.sender_nickname ?: contactName
        binding.textReplyBarPreview.text = when (msg.message_type) {
            "audio" -> getString(R.string.reply_audio_preview)
            "video" -> getString(R.string.reply_video_preview)
            "image", "single_view" -> getString(R.string.reply_photo_preview)
            "link" -> getString(R.string.reply_link_preview)
            else -> msg.content
        }
    }

    /** Swiping a row to the right makes it the reply target; the row springs back. */
    private inner class SwipeToReply : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
        override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

        override fun getSwipeDirs(rv: RecyclerView, vh: RecyclerView.ViewHolder): Int =
            if (adapter.canSwipeToReply(vh.bindingAdapterPosition)) super.getSwipeDirs(rv, vh) else 0

        override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {
            val position = vh.bindingAdapterPosition
            adapter.notifyItemChanged(position)
            adapter.getMessage(position)?.let(::setReply)
        }

        override fun onChildDraw(
            c: Canvas, rv: RecyclerView, vh: RecyclerView.ViewHolder,
            dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
        ) {
            vh.itemView.findViewById<View>(R.id.iconSwipeReply)?.alpha = (3 * dX / vh.itemView.width).coerceIn(0f, 1f)
            super.onChildDraw(c, rv, vh, dX, dY, actionState, isCurrentlyActive)
        }
    }

    /** The reactions to pick from, and to remove one's own when there is one. */
    private fun askReaction(msg: MessageDto) {
        val mine = msg.reactions?.firstOrNull { it.mine }
        val items = REACTIONS + listOfNotNull(mine?.let { getString(R.string.reaction_remove) })
        AlertDialog.Builder(this)
            .setTitle(R.string.reaction_pick_title)
            .setItems(items.toTypedArray()) { _, which ->
                react(msg, REACTIONS.getOrNull(which) ?: mine!!.emoji)
            }
            .show()
    }

    private fun react(msg: MessageDto, emoji: String) {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { submitReactionResult(msg.id, emoji) }.onSuccess { (updated, cursor) ->
                adapter.applyReactionPatches(listOf(ReactionPatchDto(updated.id, updated.reactions.orEmpty())))
                if (cursor > PrefsManager.getReactionCursor(contactId)) PrefsManager.setReactionCursor(contactId, cursor)
            }.onFailure { toast(it.message) }
        }
    }

    private fun stopTyping() {
        if (typingSentAt == 0L) return
        typingSentAt = 0L
        lifecycleScope.launch(Dispatchers.IO) { clearTyping() }
    }

    private fun confirm(title: Int, message: Int?, positive: Int, action: suspend () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .apply { message?.let { setMessage(it) } }
            .setPositiveButton(positive) { _, _ -> lifecycleScope.launch { action() } }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun scrollToBottom() {
        if (adapter.itemCount > 0) binding.recyclerMessages.scrollToPosition(adapter.itemCount - 1)
    }

    private fun toast(text: CharSequence?) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    /** Local ids are negative so they never collide with server ids. */
    private fun newLocalId(): Long = -System.currentTimeMillis()

    companion object {
        const val EXTRA_CONTACT_ID = "contact_id"
        const val EXTRA_CONTACT_NAME = "contact_name"
        const val EXTRA_CONTACT_PHOTO = "contact_photo"
        /** The chat list's ChatItemDto.status. */
        const val EXTRA_CONTACT_STATUS = "contact_status"
        /** Text shared into the app; it is put into the message field. */
        const val EXTRA_SHARED_TEXT = "shared_text"

        /** Statuses of a contact request: received and not yet accepted, or sent by the user. */
        private const val STATUS_PENDING = "pending"
        private const val STATUS_WAITING = "sent"
        private const val POLL_INTERVAL_MS = 3_000L
        private const val TYPING_PING_MS = 3_000L
        private const val FULL_SYNC_MS = 24 * 60 * 60 * 1000L
        private val REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")
    }
}
