package com.torveno.ui.chat

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.torveno.data.LinkPreviewDto
import com.torveno.data.MessageCache
import com.torveno.data.MessageDto
import com.torveno.data.PendingMessageStore
import com.torveno.data.PendingOutboundMessage
import com.torveno.data.PrefsManager
import com.torveno.data.RondoniaRepository
import com.torveno.databinding.ActivityChatBinding
import com.torveno.ui.adapter.MessageAdapter
import com.torveno.ui.base.SecureActivity
import com.torveno.util.LinkPreviewParser
import com.torveno.util.UrlDetector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One conversation. The pieces in this package work on its members. For now it shows the cached
 * messages, fetches newer ones and sends text.
 */
class ChatActivity : SecureActivity() {

    val repo = RondoniaRepository()
    lateinit var binding: ActivityChatBinding
    lateinit var adapter: MessageAdapter

    var contactId: Int = 0
        private set

    /** Highest message id seen in this chat; fetches ask for messages after it. */
    var lastMessageId: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        contactId = intent.getIntExtra(EXTRA_CONTACT_ID, 0)
        if (contactId <= 0) {
            finish()
            return
        }
        binding = ActivityChatBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbarChat.setNavigationOnClickListener { finish() }
        intent.getStringExtra(EXTRA_SHARE_TEXT)?.let { binding.editMessage.setText(it) }

        adapter = MessageAdapter(
            PrefsManager.getUserId(),
            intent.getStringExtra(EXTRA_CONTACT_NAME).orEmpty(),
            onSingleViewClick = {}
        )
        binding.recyclerMessages.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        binding.recyclerMessages.adapter = adapter

        binding.btnSend.setOnClickListener {
            val text = binding.editMessage.text?.toString()?.trim().orEmpty()
            if (text.isEmpty()) return@setOnClickListener
            binding.editMessage.text?.clear()
            lifecycleScope.launch { sendTextCoroutine(text, null) }
        }

        lifecycleScope.launch {
            val local = withContext(Dispatchers.IO) { LoadLocalMessagesCall(this@ChatActivity).run() }
            adapter.setMessages(visibleForUi(local))
            lastMessageId = withContext(Dispatchers.IO) { LoadMaxLocalIdCall(this@ChatActivity).run() }
            pollChat()
        }
    }

    /** Only messages between the user and this contact are shown. */
    fun visibleForUi(list: List<MessageDto>): List<MessageDto> =
        list.filter { it.sender_id == contactId || it.receiver_id == contactId }

    fun hideTyping() {
        binding.layoutTypingIndicator.visibility = View.GONE
    }

    /** Fetches messages newer than lastMessageId and merges them into the list and the cache. */
    fun pollChat() {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { fetchNewMessages() }.onSuccess { result ->
                val visible = visibleForUi(result.messages)
                withContext(Dispatchers.IO) { MessageCache.upsertAll(contactId, visible) }
                adapter.mergeServerMessages(visible)
                adapter.applyReactionPatches(result.reactionPatches)
                if (result.maxReactionEventId > 0) {
                    PrefsManager.setReactionCursor(contactId, result.maxReactionEventId)
                }
                lastMessageId = maxOf(lastMessageId, visible.maxOfOrNull { it.id } ?: 0L)
                if (!result.contactTyping) hideTyping()
            }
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
        adapter.addMessage(
            MessageDto(
                id = entry.localId,
                sender_id = PrefsManager.getUserId(),
                receiver_id = contactId,
                content = entry.text.orEmpty(),
                message_type = entry.messageType,
                timestamp = "",
                pending_send = true,
                reply_to_id = entry.replyToId
            )
        )
        binding.recyclerMessages.scrollToPosition(adapter.itemCount - 1)
    }

    /** Local ids are negative so they never collide with server ids. */
    private fun newLocalId(): Long = -System.currentTimeMillis()

    companion object {
        const val EXTRA_CONTACT_ID = "contact_id"
        const val EXTRA_CONTACT_NAME = "contact_name"
        const val EXTRA_CONTACT_PHOTO = "contact_photo"
        const val EXTRA_CONTACT_STATUS = "contact_status"
        const val EXTRA_SHARE_TEXT = "share_text"
    }
}
