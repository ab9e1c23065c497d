/*
 * Shows a chat conversation in a RecyclerView and keeps its own list of MessageDto rows. Server
 * rows are kept in ascending id order, and local rows with negative ids sit after them. Full
 * reloads, polls, older pages, reaction and status patches, and upload progress all change that
 * list and then send the matching notify call. Small changes pass a payload token, so the payload
 * overload of onBindViewHolder can rebind only the status icon, audio playback, audio duration or
 * reactions. getItemViewType chooses an uploading, sent or received holder. MessageVH hides every
 * content section and then shows only the one that matches message_type.
 */
package com.torveno.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.torveno.R
import com.torveno.data.MessageDto
import com.torveno.data.MessageReactionAgg
import com.torveno.data.MessageReplyDto
import com.torveno.data.ReactionPatchDto
import com.torveno.ui.chat.LinkWatchActivity
import com.torveno.ui.widget.AudioWaveformView
import com.torveno.util.AudioDurationHelper
import com.torveno.util.ChatAudioPlayer
import com.torveno.util.LinkOpener
import com.torveno.util.LinkPreviewBinder
import com.torveno.util.LinkPreviewParser
import com.torveno.util.MediaKind
import com.torveno.util.MessageTimeFormatter
import com.torveno.util.SingleViewConsumedStore
import com.torveno.util.SingleViewState
import com.torveno.util.VideoThumbnailHelper
import com.google.android.material.button.MaterialButton
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.io.File

/**
 * myUserId decides whether a row counts as sent or received, and whether a reply quote reads as
 * "you". contactName is the fallback author for reply quotes. The four callbacks are passed on to
 * the holders, or, for onPlaybackStateChanged, to ChatAudioPlayer.
 */
class MessageAdapter(
    private val myUserId: Int,
    private val contactName: String,
    private val onSingleViewClick: (MessageDto) -> Unit,
    private val onPhotoClick: (MessageDto) -> Unit = {},
    private val onPlaybackStateChanged: () -> Unit = {},
    private val onReactionRequest: (MessageDto) -> Unit = {}
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // The single source for positions and stable ids. Every mutation below changes this list first
    // and then notifies at the same index, so the two must stay in step.
    private val messages = mutableListOf<MessageDto>()

    init {
        // Stable ids come from getItemId, which uses message ids. Local rows therefore have
        // negative ids, and a position out of range gives NO_ID.
        setHasStableIds(true)
        // Each adapter registers a lambda with the shared ChatAudioPlayer that only forwards to
        // onPlaybackStateChanged. The adapter itself does not refresh any rows here.
        ChatAudioPlayer.setOnStateChanged {
            onPlaybackStateChanged()
        }
    }

    override fun getItemId(position: Int): Long = messages.getOrNull(position)?.id ?: RecyclerView.NO_ID

    fun getMessage(position: Int): MessageDto? = messages.getOrNull(position)

    fun hasMessage(id: Long): Boolean = messages.any { it.id == id }

    // Returns 0 for an empty list. Local negative ids never beat a positive id: with ids [3, 9,
    // -2] the result is 9.
    fun maxMessageId(): Long = messages.maxOfOrNull { it.id } ?: 0L

    // Swiping to reply is refused for positions out of range, for rows still uploading and for
    // rows that are pending outbound.
    fun canSwipeToReply(position: Int): Boolean {
        val msg = messages.getOrNull(position) ?: return false
        return msg.upload_progress == null && !msg.isPendingOutbound()
    }

    // A position out of range gives a null sender, which never equals myUserId, so the result is
    // false.
    fun isSentMessage(position: Int): Boolean =
        messages.getOrNull(position)?.sender_id == myUserId

    // Replaces the whole list. The input is sorted by plain ascending id here, so any negative ids
    // come first, and DiffUtil sends the minimal set of notify calls.
    fun setMessages(list: List<MessageDto>) {
        val merged = list.map { SingleViewState.applyPersisted(it) }.sortedBy { it.id }
        // MessageDiffCallback holds the live messages list, not a copy. The diff must therefore be
        // computed before clear(); clearing first would make it see an empty old list.
        val diff = DiffUtil.calculateDiff(MessageDiffCallback(messages, merged))
        messages.clear()
        messages.addAll(merged)
        diff.dispatchUpdatesTo(this)
    }

    /** @return true if any message id was not previously loaded (new server message). */
    fun mergeServerMessages(updates: List<MessageDto>): Boolean {
        var hasNew = false
        for (msg in updates) {
            if (!hasMessage(msg.id)) {
                hasNew = true
            }
            addMessage(msg)
        }
        mergeStatusUpdates(updates)
        return hasNew
    }

    /** Page of older messages. Returns how many were inserted. */
    fun prependOlderMessages(older: List<MessageDto>): Int {
        // Filters out ids that are already loaded and inserts the rest at the top. For example,
        // with [10, 12] loaded and a page of [8, 5, 10], newOnly is [5, 8], the list becomes [5,
        // 8, 10, 12], and 2 is returned.
        val newOnly = older
            .map { SingleViewState.applyPersisted(it) }
            .sortedBy { it.id }
            .filter { msg -> !hasMessage(msg.id) }
        // An empty or fully duplicate page sends no notify call.
        if (newOnly.isEmpty()) return 0
        messages.addAll(0, newOnly)
        notifyItemRangeInserted(0, newOnly.size)
        return newOnly.size
    }

    // Returns Long.MAX_VALUE when the list is empty. When the first row is local, its negative id
    // is returned.
    fun oldestMessageId(): Long = messages.firstOrNull()?.id ?: Long.MAX_VALUE

    // A known id is merged in place through SingleViewState.merge. An unknown id is inserted at
    // its sorted position.
    fun addMessage(msg: MessageDto) {
        val idx = messages.indexOfFirst { it.id == msg.id }
        if (idx >= 0) {
            val current = messages[idx]
            val merged = SingleViewState.merge(current, msg)
            // Repeated polls of an unchanged message cause no rebind. Only the fields in
            // messageContentEquals count as a change.
            if (messageContentEquals(current, merged)) return
            messages[idx] = merged
            notifyItemChanged(idx)
            return
        }

        // This finds the first id greater than the new one, which keeps ascending order. For
        // example, with ids [3, 5, 9], inserting 7 gives index 2. If no larger id exists, the
        // message is appended at the end. Local rows (negative ids) stay after the server's.
        var insertAt = if (msg.id < 0) -1 else messages.indexOfFirst { it.id > msg.id || it.id < 0 }
        // With [3, 5, -1] and id 7, the search stops at the -1 row at index 2, so 7 lands before
        // it. A negative id skips the search and goes to the end.
        if (insertAt == -1) {
            insertAt = messages.size
        }

        // applyPersisted runs only on insert. Rows that already exist go through
        // SingleViewState.merge above instead.
        messages.add(insertAt, SingleViewState.applyPersisted(msg))
        notifyItemInserted(insertAt)
    }

    // Decides both whether addMessage notifies and whether DiffUtil rebinds a row. Fields left out
    // of this check, such as timestamp, reply, sender_id or audio_duration_sec, do not count as a
    // change.
    private fun messageContentEquals(a: MessageDto, b: MessageDto): Boolean =
        a.id == b.id &&
            a.content == b.content &&
            a.message_type == b.message_type &&
            a.media_url == b.media_url &&
            a.is_read == b.is_read &&
            a.is_delivered == b.is_delivered &&
            a.link_preview == b.link_preview &&
            a.pending_send == b.pending_send &&
            a.upload_progress == b.upload_progress &&
            a.view_seconds == b.view_seconds &&
            reactionsEqual(a.reactions, b.reactions)

    // A null list and an empty list count as equal. Otherwise, List equality compares the
    // aggregates element by element and in order.
    private fun reactionsEqual(a: List<MessageReactionAgg>?, b: List<MessageReactionAgg>?) =
        (a ?: emptyList()) == (b ?: emptyList<MessageReactionAgg>())

    // If localId is not present, the call only adds or merges the server message.
    fun replacePending(localId: Long, serverMsg: MessageDto) {
        // The local row goes, and the server's message takes its place by id, merged with the
        // copy that a poll may have added already.
        removeUploading(localId)
        addMessage(serverMsg)
    }

    // Each patch replaces a message's reactions as a whole. Patches for ids that are not loaded
    // are ignored, and only the reaction strip is rebound, through the payload.
    fun applyReactionPatches(patches: List<ReactionPatchDto>) {
        for (patch in patches) {
            val idx = messages.indexOfFirst { it.id == patch.message_id }
            if (idx >= 0) {
                messages[idx] = messages[idx].copy(reactions = patch.reactions)
                notifyItemChanged(idx, PAYLOAD_REACTIONS)
            }
        }
    }

    // Returns true when any update's id was not loaded before that update was added. Existing rows
    // are merged by addMessage, and status flags are then applied through mergeStatusUpdates.
    fun applyPollUpdates(updates: List<MessageDto>): Boolean {
        var hasNew = false
        for (msg in updates) {
            if (!hasMessage(msg.id)) {
                hasNew = true
            }
            addMessage(msg)
        }
        mergeStatusUpdates(updates)
        return hasNew
    }

    // Only the user's own messages show a status icon, so updates from other senders are skipped.
    // A row is notified, with the status payload, only when is_read or is_delivered actually
    // changes.
    fun mergeStatusUpdates(updates: List<MessageDto>) {
        for (msg in updates) {
            if (msg.sender_id != myUserId) continue
            val idx = messages.indexOfFirst { it.id == msg.id }
            if (idx < 0) continue
            val current = messages[idx]
            if (current.is_read != msg.is_read || current.is_delivered != msg.is_delivered) {
                messages[idx] = current.copy(
                    is_read = msg.is_read,
                    is_delivered = msg.is_delivered
                )
                notifyItemChanged(idx, PAYLOAD_STATUS)
            }
        }
    }

    /** Refresh audio UI when play/pause changes without a full list update. */
    fun notifyPlaybackStateChanged() {
        // The set removes the duplicate when the playing id and the last UI id are equal. Ids of
        // zero or below are skipped, which also leaves out local negative rows.
        val ids = buildSet {
            val playing = ChatAudioPlayer.playingMessageId
            if (playing > 0L) add(playing)
            val ui = ChatAudioPlayer.lastUiMessageId
            if (ui > 0L) add(ui)
        }
        for (id in ids) {
            val idx = messages.indexOfFirst { it.id == id }
            if (idx >= 0) {
                notifyItemChanged(idx, PAYLOAD_PLAYBACK)
            }
        }
    }

    // Every audio row gets the duration payload, which re-reads audio_duration_sec or the duration
    // cached for its URL.
    fun notifyAudioDurationsRefreshed() {
        messages.forEachIndexed { index, msg ->
            if (msg.message_type == "audio") {
                notifyItemChanged(index, PAYLOAD_AUDIO_DURATION)
            }
        }
    }

    // A value of -1 means nothing is playing. Otherwise only the row with the playing id gets the
    // playback payload.
    fun notifyAudioProgress() {
        val playingId = ChatAudioPlayer.playingMessageId
        if (playingId == -1L) return

        messages.forEachIndexed { index, msg ->
            if (msg.message_type == "audio" && msg.id == playingId) {
                notifyItemChanged(index, PAYLOAD_PLAYBACK)
            }
        }
    }

    // An unknown id, or content that is already consumed, makes this a no-op. Otherwise the id is
    // recorded in SingleViewConsumedStore, the row is swapped for consumedCopy, and a full rebind
    // redraws the button.
    fun markSingleViewConsumed(messageId: Long) {
        val idx = messages.indexOfFirst { it.id == messageId }
        if (idx < 0) return
        val current = messages[idx]
        // The in-memory content decides: SingleViewActivity has already put the id in the store.
        if (SingleViewState.isConsumed(current.content)) return

        SingleViewConsumedStore.mark(messageId)
        messages[idx] = SingleViewState.consumedCopy(current)
        notifyItemChanged(idx)
    }

    // Does nothing if the id is not present, which lets replacePending call it unconditionally.
    fun removeUploading(localId: Long) {
        val idx = messages.indexOfFirst { it.id == localId }
        if (idx >= 0) {
            messages.removeAt(idx)
            notifyItemRemoved(idx)
        }
    }

    // The notify call has no payload. Progress going from null to a value changes getItemViewType
    // to TYPE_UPLOADING, and only a full change lets RecyclerView switch holders.
    fun updateUploadProgress(localId: Long, progress: Int) {
        val idx = messages.indexOfFirst { it.id == localId }
        if (idx >= 0) {
            messages[idx] = messages[idx].copy(upload_progress = progress)
            notifyItemChanged(idx)
        }
    }

    // Clearing upload_progress moves the row back to a sent or received holder. Content becomes
    // the local file path, which bindVideo reads while the message is pending outbound.
    fun markUploadFailed(localId: Long, imagePath: String) {
        val idx = messages.indexOfFirst { it.id == localId }
        if (idx >= 0) {
            messages[idx] = messages[idx].copy(
                upload_progress = null,
                content = imagePath,
                pending_send = true
            )
            notifyItemChanged(idx)
        }
    }

    // A row that is uploading always uses the upload layout, whoever the sender is.
    override fun getItemViewType(position: Int): Int {
        val msg = messages[position]
        if (msg.upload_progress != null) return TYPE_UPLOADING
        return if (msg.sender_id == myUserId) TYPE_SENT else TYPE_RECEIVED
    }

    // Only sent rows get showStatus = true, which is what lets bindStatus and the status payload
    // act.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_UPLOADING -> UploadVH(
                inflater.inflate(R.layout.item_message_uploading, parent, false)
            )
            TYPE_SENT -> MessageVH(
                inflater.inflate(R.layout.item_message_sent, parent, false),
                showStatus = true
            )
            else -> MessageVH(
                inflater.inflate(R.layout.item_message_received, parent, false),
                showStatus = false
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is UploadVH -> holder.bind(messages[position])
            is MessageVH -> holder.bind(
                messages[position],
                contactName,
                myUserId,
                onSingleViewClick,
                onPhotoClick,
                onReactionRequest
            )
        }
    }

    // Mixed payloads, for example [STATUS, REACTIONS] merged into one pass, match none of the
    // all() checks and fall to super, which does a full bind. A status payload on a received
    // holder also goes to a full bind.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (holder is MessageVH && payloads.isNotEmpty()) {
            val msg = messages[position]
            if (payloads.all { it == PAYLOAD_REACTIONS }) {
                holder.bindReactions(msg)
                // The long-press listener captures the message at bind time, so it is reset here
                // to hand the new reactions to onReactionRequest.
                holder.bindReactionLongPress(msg, onReactionRequest)
                return
            }
            when {
                payloads.all { it == PAYLOAD_STATUS } && holder.showStatus -> holder.bindStatus(msg)
                payloads.all { it == PAYLOAD_PLAYBACK } && msg.message_type == "audio" ->
                    holder.bindAudioPlayback(msg)
                payloads.all { it == PAYLOAD_AUDIO_DURATION } && msg.message_type == "audio" ->
                    holder.bindAudioDuration(msg)
                else -> super.onBindViewHolder(holder, position, payloads)
            }
            return
        }
        // Upload holders and empty payload lists always take the full bind.
        super.onBindViewHolder(holder, position, payloads)
    }

    override fun getItemCount(): Int = messages.size

    // The sent and received layouts may lack some views, so most lookups are nullable and each
    // binder returns early when its view is missing.
    class MessageVH(itemView: View, val showStatus: Boolean) : RecyclerView.ViewHolder(itemView) {
        private val content: TextView = itemView.findViewById(R.id.textContent)
        private val btnSingle: MaterialButton = itemView.findViewById(R.id.btnSingleView)
        private val iconStatus: ImageView? = itemView.findViewById(R.id.iconStatus)
        private val layoutReply: LinearLayout? = itemView.findViewById(R.id.layoutReplyQuote)
        private val textReplyAuthor: TextView? = itemView.findViewById(R.id.textReplyAuthor)
        private val textReplyPreview: TextView? = itemView.findViewById(R.id.textReplyPreview)
        private val layoutAudio: LinearLayout? = itemView.findViewById(R.id.layoutAudio)
        private val btnPlayAudio: ImageButton? = itemView.findViewById(R.id.btnPlayAudio)
        private val audioWaveform: AudioWaveformView? = itemView.findViewById(R.id.audioWaveform)
        private val textAudioDuration: TextView? = itemView.findViewById(R.id.textAudioDuration)
        private val imagePhoto: ShapeableImageView? = itemView.findViewById(R.id.imageChatPhoto)
        private val layoutVideo: View? = itemView.findViewById(R.id.layoutChatVideo)
        private val imageVideoThumb: ShapeableImageView? = itemView.findViewById(R.id.imageChatVideoThumb)
        private val iconVideoPlay: ImageView? = itemView.findViewById(R.id.iconVideoPlay)
        private val textVideoDuration: TextView? = itemView.findViewById(R.id.textVideoDuration)
        private val textTime: TextView? = itemView.findViewById(R.id.textTime)
        private val bubbleContainer: LinearLayout? = itemView.findViewById(R.id.bubbleContainer)
        private val columnBubble: LinearLayout? = itemView.findViewById(R.id.columnBubble)
        /**
         * Id of the message last fully bound into this holder. It is used only for the link fast
         * path.
         */
        private var boundMessageId: Long = -1L
        /**
         * Key built from the link preview's url, image_url, title and is_video. It is null for
         * non-link rows or when the preview cannot be parsed.
         */
        private var boundLinkKey: String? = null

        fun bind(
            msg: MessageDto,
            contactName: String,
            myUserId: Int,
            onSingleView: (MessageDto) -> Unit,
            onPhotoClick: (MessageDto) -> Unit,
            onReactionRequest: (MessageDto) -> Unit
        ) {
            if (msg.message_type == "link") {
                val preview = LinkPreviewParser.fromMessage(msg)
                val linkKey = preview?.let { "${it.url}|${it.image_url}|${it.title}|${it.is_video}" }
                // For example, when a poll changes is_read on a link row already on screen, the id
                // and key match. The preview is then not rebound, and only the reply, time,
                // status, caption and reactions are refreshed.
                if (boundMessageId == msg.id && boundLinkKey == linkKey && linkKey != null) {
                    bindReplyQuote(msg, contactName, myUserId)
                    bindMessageTime(msg)
                    if (showStatus) bindStatus(msg)
                    val caption = preview?.caption?.takeIf { it.isNotBlank() }
                    if (caption != null) {
                        content.visibility = View.VISIBLE
                        content.text = caption
                    }
                    bindReactionLongPress(msg, onReactionRequest)
                    bindReactions(msg)
                    return
                }
                // The state is saved for the next bind. A non-link bind clears the key, so a
                // recycled holder that returns to a link always takes the full path.
                boundMessageId = msg.id
                boundLinkKey = linkKey
            } else {
                boundMessageId = msg.id
                boundLinkKey = null
            }

            bindReplyQuote(msg, contactName, myUserId)
            // Holders are recycled across message types, so every section is hidden first and only
            // the one matching the type is shown again.
            layoutAudio?.visibility = View.GONE
            content.visibility = View.GONE
            btnSingle.visibility = View.GONE
            imagePhoto?.visibility = View.GONE
            layoutVideo?.visibility = View.GONE
            LinkPreviewBinder.hide(itemView)
            // The single-view branches switch the text to text_secondary, so the color is reset on
            // every full bind.
            content.setTextColor(ContextCompat.getColor(itemView.context, R.color.bubble_text))

            when (msg.message_type) {
                "single_view" -> if (MediaKind.isVideoMessage(msg)) {
                    bindSingleViewVideo(msg, myUserId, onSingleView)
                } else {
                    bindSingleView(msg, myUserId, onSingleView)
                }
                "link" -> bindLink(msg)
                "audio" -> bindAudio(msg)
                "image" -> bindPhoto(msg, onPhotoClick)
                "video" -> bindVideo(msg, onPhotoClick)
                else -> {
                    content.visibility = View.VISIBLE
                    content.text = msg.content
                }
            }
            bindMessageTime(msg)
            if (showStatus) bindStatus(msg)
            bindReactionLongPress(msg, onReactionRequest)
            bindReactions(msg)
        }

        /**
         * The reaction views are looked up on each call, not stored in fields. The strip is
         * cleared and rebuilt, with one pill per aggregate.
         */
        fun bindReactions(msg: MessageDto) {
            val scroll = itemView.findViewById<HorizontalScrollView>(R.id.scrollReactions) ?: return
            val inner = itemView.findViewById<LinearLayout>(R.id.layoutReactionsInner) ?: return
            val reactions = msg.reactions ?: emptyList()
            inner.removeAllViews()
            if (reactions.isEmpty()) {
                scroll.visibility = View.GONE
                return
            }
            scroll.visibility = View.VISIBLE
            val ctx = itemView.context
            val dp = ctx.resources.displayMetrics.density
            // At density 2.75, padH is 11, padV is 5 and margin is 8 pixels. coerceAtLeast keeps
            // each value at least 1 where a low density would round down to 0.
            val padH = (4 * dp).toInt().coerceAtLeast(1)
            val padV = (2 * dp).toInt().coerceAtLeast(1)
            val margin = (3 * dp).toInt().coerceAtLeast(1)
            for ((index, r) in reactions.withIndex()) {
                val pill = TextView(ctx).apply {
                    // A count of 1 shows only the emoji. A count of 3 shows the emoji followed by
                    // "3".
                    text = if (r.count > 1) "${r.emoji} ${r.count}" else r.emoji
                    setTextColor(ContextCompat.getColor(ctx, R.color.text_primary))
                    textSize = 12f
                    setPaddingRelative(padH, padV, padH, padV)
                    setBackgroundResource(
                        if (r.mine) R.drawable.bg_reaction_pill_mine else R.drawable.bg_reaction_pill
                    )
                }
                val lp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                if (index > 0) lp.marginStart = margin
                inner.addView(pill, lp)
            }
        }

        fun bindReactionLongPress(msg: MessageDto, onReactionRequest: (MessageDto) -> Unit) {
            // The lambda always returns true, so the long press is consumed even when it is not
            // forwarded. It is forwarded only for rows with a positive server id that are neither
            // pending nor uploading.
            val handleLongPress = {
                if (msg.id > 0L && !msg.isPendingOutbound() && msg.upload_progress == null) {
                    onReactionRequest(msg)
                }
                true
            }
            // Long press goes on the bubble container, or the bubble column when the layout has none.
            val target = bubbleContainer ?: columnBubble
            target?.setOnLongClickListener { handleLongPress() }
        }

        private fun bindMessageTime(msg: MessageDto) {
            // An empty label from MessageTimeFormatter hides the time view.
            val time = textTime ?: return
            val label = MessageTimeFormatter.format(msg.timestamp)
            if (label.isEmpty()) {
                time.visibility = View.GONE
                return
            }
            time.visibility = View.VISIBLE
            time.text = label
        }

        /**
         * The button and the duration text are required, and the waveform is optional. The icon,
         * the content description and the waveform's active state all follow
         * ChatAudioPlayer.isPlaying for this id.
         */
        fun bindAudioPlayback(msg: MessageDto) {
            val button = btnPlayAudio ?: return
            val waveform = audioWaveform
            val duration = textAudioDuration ?: return
            val isPlaying = ChatAudioPlayer.isPlaying(msg.id)
            button.setImageResource(
                if (isPlaying) R.drawable.ic_audio_pause else R.drawable.ic_audio_play
            )
            button.contentDescription = itemView.context.getString(
                if (isPlaying) R.string.pause_audio else R.string.play_audio
            )
            waveform?.setMessageSeed(msg.id)
            waveform?.setActive(isPlaying)
            // The durationMs check avoids dividing by zero. For example, 45,500 ms of 120,000
            // gives a progress of about 0.379, and the text shows 45 elapsed seconds.
            if (isPlaying && ChatAudioPlayer.durationMs > 0) {
                val progress = ChatAudioPlayer.currentPositionMs.toFloat() / ChatAudioPlayer.durationMs
                waveform?.setProgress(progress)
                val elapsed = (ChatAudioPlayer.currentPositionMs / 1000).toInt()
                duration.text = AudioDurationHelper.format(elapsed)
            } else {
                waveform?.setProgress(0f)
                // When the row is not playing, the length comes from audio_duration_sec, then from
                // the duration cached for media_url, and finally falls back to 0, which shows as
                // "0:00".
                val durationSec = msg.audio_duration_sec
                    ?: msg.media_url?.let { AudioDurationHelper.cachedSeconds(it) }
                    ?: 0
                duration.text = if (durationSec > 0) AudioDurationHelper.format(durationSec) else "0:00"
            }
        }

        /**
         * Uses the same duration lookup as the idle branch of bindAudioPlayback. It serves the
         * duration payload and bindAudio.
         */
        fun bindAudioDuration(msg: MessageDto) {
            val textView = textAudioDuration ?: return
            val seconds = msg.audio_duration_sec
                ?: (msg.media_url?.let { AudioDurationHelper.cachedSeconds(it) } ?: 0)
            if (seconds > 0) {
                textView.text = AudioDurationHelper.format(seconds)
            } else {
                textView.text = "0:00"
            }
        }

        /**
         * The sender sees a summary line. Content equal to "[vista]" selects the seen text. The
         * receiver gets a button that is disabled while the row is pending or expired, and it
         * otherwise shows singleViewSeconds.
         */
        private fun bindSingleView(msg: MessageDto, myUserId: Int, onSingleView: (MessageDto) -> Unit) {
            if (msg.sender_id == myUserId) {
                content.visibility = View.VISIBLE
                val summaryRes = when {
                    msg.isPendingOutbound() -> R.string.sending_message
                    msg.content == "[vista]" -> R.string.single_view_seen
                    else -> R.string.single_view_you_sent
                }
                content.text = itemView.context.getString(summaryRes)
                content.setTextColor(ContextCompat.getColor(itemView.context, R.color.text_secondary))
                btnSingle.visibility = View.GONE
            } else {
                btnSingle.visibility = View.VISIBLE
                content.visibility = View.GONE
                val expired = singleViewExpired(msg)
                btnSingle.isEnabled = !expired && !msg.isPendingOutbound()
                btnSingle.text = when {
                    msg.isPendingOutbound() -> itemView.context.getString(R.string.sending_message)
                    expired -> itemView.context.getString(R.string.single_view_expired)
                    else -> itemView.context.getString(
                        R.string.view_once_seconds,
                        msg.singleViewSeconds()
                    )
                }
                // The click handler checks the same captured conditions again, so a disabled state
                // is enforced even if the click reaches the listener.
                btnSingle.setOnClickListener {
                    if (!expired && !msg.isPendingOutbound()) onSingleView(msg)
                }
            }
        }

        /**
         * A message counts as expired once SingleViewState treats it as consumed, or when it has
         * no media URL to open.
         */
        private fun singleViewExpired(msg: MessageDto): Boolean =
            SingleViewState.isConsumedMessage(msg) || msg.media_url.isNullOrBlank()

        /**
         * Same flow as bindSingleView, but with video strings and no seconds count on the button.
         */
        private fun bindSingleViewVideo(msg: MessageDto, myUserId: Int, onSingleView: (MessageDto) -> Unit) {
            if (msg.sender_id == myUserId) {
                content.visibility = View.VISIBLE
                val summaryRes = when {
                    msg.isPendingOutbound() -> R.string.sending_message
                    msg.content == "[vista]" -> R.string.single_view_seen
                    else -> R.string.single_view_video_you_sent
                }
                content.text = itemView.context.getString(summaryRes)
                content.setTextColor(ContextCompat.getColor(itemView.context, R.color.text_secondary))
                btnSingle.visibility = View.GONE
            } else {
                btnSingle.visibility = View.VISIBLE
                content.visibility = View.GONE
                val expired = singleViewExpired(msg)
                btnSingle.isEnabled = !expired && !msg.isPendingOutbound()
                btnSingle.text = when {
                    msg.isPendingOutbound() -> itemView.context.getString(R.string.sending_message)
                    expired -> itemView.context.getString(R.string.single_view_expired)
                    else -> itemView.context.getString(R.string.view_video_once)
                }
                btnSingle.setOnClickListener {
                    if (!expired && !msg.isPendingOutbound()) onSingleView(msg)
                }
            }
        }

        private fun bindPhoto(msg: MessageDto, onOpen: (MessageDto) -> Unit) {
            val photo = imagePhoto ?: return
            photo.visibility = View.VISIBLE
            val url = msg.media_url
            if (!url.isNullOrBlank()) {
                // Loads a 320 px center-cropped thumbnail with no animation.
                // DiskCacheStrategy.DATA stores the source data on disk.
                Glide.with(photo)
                    .load(url)
                    .override(THUMB_PX, THUMB_PX)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .dontAnimate()
                    .into(photo)
            } else {
                // Clears the image so a recycled holder does not keep showing an earlier photo.
                photo.setImageDrawable(null)
            }
            // The photo is enabled only with a URL and when not pending. The click handler checks
            // pending again.
            photo.isEnabled = !msg.isPendingOutbound() && !url.isNullOrBlank()
            photo.setOnClickListener {
                if (!msg.isPendingOutbound()) onOpen(msg)
            }
        }

        private fun bindVideo(msg: MessageDto, onOpen: (MessageDto) -> Unit) {
            val layout = layoutVideo ?: return
            val thumb = imageVideoThumb ?: return
            layout.visibility = View.VISIBLE
            val url = msg.media_url.takeIf { !it.isNullOrBlank() }
            // A pending row whose content ends in ".mp4" is treated as a local file, as written by
            // markUploadFailed.
            val pendingPath = msg.content.takeIf {
                msg.isPendingOutbound() && it.endsWith(".mp4")
            }

            if (pendingPath != null) {
                // The frame is read from the local file directly during bind. If no frame comes
                // back, the image is cleared.
                val local = VideoThumbnailHelper.loadFrame(
                    itemView.context,
                    File(pendingPath)
                )
                if (local != null) {
                    thumb.setImageBitmap(local)
                } else {
                    thumb.setImageDrawable(null)
                }
            } else if (!url.isNullOrBlank()) {
                Glide.with(thumb)
                    .load(url)
                    .override(THUMB_PX, THUMB_PX)
                    .frame(1_000_000L)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .dontAnimate()
                    .into(thumb)
            } else {
                thumb.setImageDrawable(null)
            }

            textVideoDuration?.visibility = View.GONE
            val hasMedia = !url.isNullOrBlank() || pendingPath != null
            // A pending row stays disabled even when a local path gives it media.
            layout.isEnabled = !msg.isPendingOutbound() && hasMedia
            layout.setOnClickListener {
                if (!msg.isPendingOutbound()) onOpen(msg)
            }
        }

        private fun bindLink(msg: MessageDto) {
            // If the preview cannot be parsed, the method returns early, and the content and
            // preview stay hidden from the reset in bind.
            val preview = LinkPreviewParser.fromMessage(msg) ?: return
            LinkPreviewBinder.bind(itemView, preview) {
                if (!msg.isPendingOutbound()) {
                    // Video links that LinkWatchActivity can play open there. Any other link goes
                    // to LinkOpener. Pending rows ignore taps.
                    if (preview.is_video && LinkWatchActivity.canWatchInline(preview.url)) {
                        LinkWatchActivity.open(itemView.context, preview.url)
                    } else {
                        LinkOpener.open(itemView.context, preview.url)
                    }
                }
            }
            val caption = preview.caption?.takeIf { it.isNotBlank() }
            if (caption != null) {
                content.visibility = View.VISIBLE
                content.text = caption
            } else {
                content.visibility = View.GONE
            }
        }

        /**
         * The layout and the button are required. The duration is set first, and bindAudioPlayback
         * then overwrites it with elapsed time while this row is playing.
         */
        private fun bindAudio(msg: MessageDto) {
            val layout = layoutAudio ?: return
            val button = btnPlayAudio ?: return
            layout.visibility = View.VISIBLE
            audioWaveform?.setMessageSeed(msg.id)

            bindAudioDuration(msg)
            bindAudioPlayback(msg)

            val url = msg.media_url
            button.isEnabled = !url.isNullOrBlank() && !msg.isPendingOutbound()
            // Play and pause both go through ChatAudioPlayer.toggle with this message's id. A null
            // URL makes the tap do nothing.
            button.setOnClickListener {
                val mediaUrl = msg.media_url ?: return@setOnClickListener
                ChatAudioPlayer.toggle(msg.id, mediaUrl)
            }
            // A tap anywhere on the audio layout is forwarded to the button's click listener.
            layout.setOnClickListener {
                button.performClick()
            }
        }

        /**
         * The quote is hidden when there is no reply or the layout has no quote view. The author
         * is the "you" string for the user's own message, then the reply's nickname, then
         * contactName.
         */
        private fun bindReplyQuote(msg: MessageDto, contactName: String, myUserId: Int) {
            val reply = msg.reply
            if (reply == null || layoutReply == null) {
                layoutReply?.visibility = View.GONE
                return
            }
            layoutReply.visibility = View.VISIBLE
            val authorName = when {
                reply.sender_id == myUserId -> itemView.context.getString(R.string.reply_you)
                else -> reply.sender_nickname ?: contactName
            }
            textReplyAuthor?.text = authorName
            textReplyPreview?.text = replyPreviewText(reply)
        }

        /**
         * Media and link replies show a fixed label. Image and single_view share the photo label,
         * and every other type shows the reply's content.
         */
        private fun replyPreviewText(reply: MessageReplyDto): String = when (reply.message_type) {
            "audio" -> itemView.context.getString(R.string.reply_audio_preview)
            "video" -> itemView.context.getString(R.string.reply_video_preview)
            "image", "single_view" -> itemView.context.getString(R.string.reply_photo_preview)
            "link" -> itemView.context.getString(R.string.reply_link_preview)
            else -> reply.content
        }

        /**
         * The order of checks matters. Pending comes first, then read, then delivered. A row with
         * both is_read and is_delivered set to 1 shows the read icon, and a negative id that is
         * not pending shows the clock.
         */
        fun bindStatus(msg: MessageDto) {
            val icon = iconStatus ?: return
            icon.visibility = View.VISIBLE
            when {
                msg.isPendingOutbound() ->
                    icon.setImageResource(R.drawable.ic_msg_clock)
                msg.is_read == 1 ->
                    icon.setImageResource(R.drawable.ic_msg_check_read)
                msg.is_delivered == 1 ->
                    icon.setImageResource(R.drawable.ic_msg_check_double)
                msg.id > 0L ->
                    icon.setImageResource(R.drawable.ic_msg_check_one)
                else ->
                    icon.setImageResource(R.drawable.ic_msg_clock)
            }
        }

    }

    class UploadVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val label: TextView = itemView.findViewById(R.id.textUploadLabel)
        private val progress: LinearProgressIndicator = itemView.findViewById(R.id.progressUpload)

        /**
         * A null progress counts as 0. Video includes single_view rows whose content is
         * "upload_video". For example, 0 on a video gives preparing, 100 gives finishing, and 40
         * on an audio row gives the audio percent text. A photo at 0 shows its percent text with
         * 0.
         */
        fun bind(msg: MessageDto) {
            val pct = msg.upload_progress ?: 0
            progress.progress = pct
            val isVideo = msg.message_type == "video" ||
                (msg.message_type == "single_view" && msg.content == "upload_video")
            label.text = when {
                pct <= 0 && isVideo -> itemView.context.getString(R.string.preparing_video)
                pct >= 100 -> itemView.context.getString(R.string.upload_finishing)
                isVideo -> itemView.context.getString(R.string.uploading_video_percent, pct)
                msg.message_type == "audio" -> itemView.context.getString(R.string.uploading_audio_percent, pct)
                else -> itemView.context.getString(R.string.uploading_photo_percent, pct)
            }
        }
    }

    // This is an inner class so it can reach the adapter's messageContentEquals.
    private inner class MessageDiffCallback(
        private val old: List<MessageDto>,
        private val new: List<MessageDto>
    ) : DiffUtil.Callback() {
        override fun getOldListSize(): Int = old.size
        override fun getNewListSize(): Int = new.size
        /**
         * Rows are matched by id, the same value used as the stable id.
         */
        override fun areItemsTheSame(oldPos: Int, newPos: Int): Boolean =
            old[oldPos].id == new[newPos].id

        // The same rule as addMessage's, so a full reload rebinds whatever a poll would.
        override fun areContentsTheSame(oldPos: Int, newPos: Int): Boolean =
            messageContentEquals(old[oldPos], new[newPos])
    }

    companion object {
        /**
         * THUMB_PX is the square size for both photo and video thumbnails. The TYPE values are the
         * view types returned by getItemViewType.
         */
        private const val THUMB_PX = 320
        private const val TYPE_UPLOADING = 2
        private const val TYPE_SENT = 1
        private const val TYPE_RECEIVED = 0
        /**
         * Each payload is a distinct Any instance. The == checks in onBindViewHolder compare
         * identity, so the tokens can never be mistaken for one another.
         */
        private val PAYLOAD_STATUS = Any()
        private val PAYLOAD_PLAYBACK = Any()
        private val PAYLOAD_AUDIO_DURATION = Any()
        private val PAYLOAD_REACTIONS = Any()
    }
}
