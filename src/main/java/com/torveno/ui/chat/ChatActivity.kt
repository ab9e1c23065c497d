/*
 * Runs one conversation screen whose shared state is the adapter, MessageCache and lastMessageId;
 * every fetch result and every accepted send goes through applyFetch or replaceLocal, which update
 * all three. On open the cache is shown first, then one server fetch either continues after the
 * cached messages or, once per FULL_SYNC_MS, replaces the cached chat. A loop then calls pollChat
 * every POLL_INTERVAL_MS while the screen is started. Outgoing media and voice pass through
 * uploadMedia: a row with a negative local id appears at once and is either swapped for the
 * server's message or marked failed and kept in PendingMessageStore for the next flushPending.
 */
package com.torveno.ui.chat

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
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
import com.torveno.databinding.DialogSendPhotoBinding
import com.torveno.databinding.DialogSendVideoBinding
import com.torveno.ui.adapter.MessageAdapter
import com.torveno.ui.base.SecureActivity
import com.torveno.util.AvatarLoader
import com.torveno.util.ChatAudioPlayer
import com.torveno.util.LinkPreviewParser
import com.torveno.util.MessageTimeFormatter
import com.torveno.util.SingleViewPayload
import com.torveno.util.UrlDetector
import java.io.File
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

    /**
     * Set once in onCreate; a missing or non-positive id closes the screen before anything else is
     * built.
     */
    var contactId: Int = 0
        private set

    /** Highest message id seen in this chat; fetches ask for messages after it. */
    var lastMessageId: Long = 0L

    private var contactName = ""
    private var contactStatus: String? = null
    /**
     * The message the next text or voice message answers; it is read and cleared when that message
     * is sent.
     */
    private var replyTo: MessageDto? = null
    /**
     * Kept so pollChat can tell that a poll is still running.
     */
    private var pollJob: Job? = null
    /**
     * Set while an older page is loading; onScrolled fires many times at the top, and this keeps
     * it to one request.
     */
    private var loadingOlder = false
    /** When the last typing ping went out; 0 while the server is not told that the user types. */
    private var typingSentAt = 0L
    /** Whether the attach menu's choice was a video (else a photo), for the picked or taken file. */
    private var attachVideo = false
    /**
     * Remembered across the camera launch because the camera result carries no uri when
     * EXTRA_OUTPUT is given.
     */
    private var captureUri: Uri? = null
    /**
     * Non-null only while a recording runs; stopRecording uses it to tell whether there is
     * anything to stop.
     */
    private var recorder: MediaRecorder? = null
    private var recordingFile: File? = null
    private var recordingStartedAt = 0L
    /**
     * Updates the elapsed recording time once a second; cancelled in stopRecording.
     */
    private var recordingJob: Job? = null
    /**
     * The one ticker that moves audio progress; a new one starts only when this one is not active.
     */
    private var playbackJob: Job? = null

    /**
     * GetContent gives null when the picker is cancelled, and then nothing happens.
     */
    private val pickMedia = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(::askMediaOptions)
    }
    private val capture = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) captureUri?.let(::askMediaOptions)
    }
    /**
     * A late grant starts the capture right away with the photo or video choice already made.
     */
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startCapture() else toast(getString(R.string.camera_permission_denied))
    }
    /**
     * A grant does not start recording; the user has to press the mic again.
     */
    private val audioPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) toast(getString(R.string.audio_permission_denied))
    }
    /** A view-once media seen to the end comes back with its id and shows as consumed. */
    private val viewOnce = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val id = result.data?.getLongExtra(SingleViewActivity.EXTRA_MESSAGE_ID, 0L) ?: 0L
        // A missing extra gives 0, so a result without a message id is ignored.
        if (result.resultCode == RESULT_OK && id > 0) {
            adapter.markSingleViewConsumed(id)
            // The adapter is updated first for an immediate UI change; the cache write runs on the
            // IO dispatcher.
            lifecycleScope.launch(Dispatchers.IO) { MessageCache.markConsumed(contactId, id) }
        }
    }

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
        // attachToRoot is true, so the contact header is added into the toolbar.
        toolbarContact = ChatToolbarContactBinding.inflate(layoutInflater, binding.toolbarChat, true)
        toolbarContact.textContactName.text = contactName
        AvatarLoader.load(toolbarContact.imageContactAvatar, intent.getStringExtra(EXTRA_CONTACT_PHOTO))
        binding.toolbarChat.inflateMenu(R.menu.menu_chat)
        binding.toolbarChat.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                // The banner is recomputed after the clear because it shows the count of this
                // contact's queued sends.
                R.id.action_clear -> confirm(R.string.clear_chat, null, R.string.clear_chat) {
                    ConfirmClearAction(this).run()
                    updatePendingBanner()
                }
                R.id.action_delete_contact -> confirm(
                    R.string.delete_contact, R.string.delete_contact_confirm, R.string.delete_contact
                ) { ConfirmDeleteContactAction(this).run() }
            }
            // Every menu click counts as handled.
            true
        }

        adapter = MessageAdapter(
            PrefsManager.getUserId(),
            contactName,
            onSingleViewClick = ::openViewOnce,
            onPhotoClick = ::openMedia,
            onPlaybackStateChanged = ::onPlaybackChanged,
            onReactionRequest = ::askReaction
        )
        // stackFromEnd fills the list from the bottom, with the newest message last.
        binding.recyclerMessages.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        binding.recyclerMessages.adapter = adapter
        ItemTouchHelper(SwipeToReply()).attachToRecyclerView(binding.recyclerMessages)
        binding.recyclerMessages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // dy < 0 means an upward scroll; with no more room above, the next older page is
                // requested.
                if (dy < 0 && !recyclerView.canScrollVertically(-1)) loadOlderPage()
            }
        })

        intent.getStringExtra(EXTRA_SHARED_TEXT)?.let { binding.editMessage.setText(it) }
        // While the field has text, a typing ping goes out at most once per TYPING_PING_MS:
        // keystrokes at 0 ms, 2000 ms and 3500 ms send pings at 0 and 3500. Emptying the field
        // ends the typing state.
        binding.editMessage.doAfterTextChanged { text ->
            if (text.isNullOrEmpty()) {
                stopTyping()
            } else if (typingSentAt == 0L || SystemClock.elapsedRealtime() - typingSentAt > TYPING_PING_MS) {
                typingSentAt = SystemClock.elapsedRealtime()
                lifecycleScope.launch { sendTypingInBackground() }
            }
        }
        binding.btnCancelReply.setOnClickListener { setReply(null) }
        binding.btnAttach.setOnClickListener { askAttach() }
        // Hold to record, release or cancel to send. Returning true consumes the touch so the
        // button keeps receiving the UP event. Without the permission only the request starts, and
        // the later UP finds no recorder in stopRecording.
        binding.btnMic.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> if (granted(Manifest.permission.RECORD_AUDIO)) {
                    startRecording()
                } else {
                    audioPermission.launch(Manifest.permission.RECORD_AUDIO)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> stopRecording()
            }
            true
        }
        binding.btnSend.setOnClickListener {
            // Whitespace-only input sends nothing.
            val text = binding.editMessage.text?.toString()?.trim().orEmpty()
            if (text.isEmpty()) return@setOnClickListener
            // The reply id is taken before setReply(null) clears it, and the field is emptied
            // before the send is started.
            val replyId = replyTo?.id
            binding.editMessage.text?.clear()
            setReply(null)
            lifecycleScope.launch { sendText(text, replyId) }
        }
        binding.textPendingBanner.setOnClickListener {
            // A tap on the banner only acts while a received contact request is unanswered.
            if (contactStatus == STATUS_PENDING) askAcceptContact()
        }
        updatePendingBanner()
        if (contactStatus == STATUS_PENDING) askAcceptContact()

        lifecycleScope.launch {
            // The cache is read off the main thread, shown at once, and then the highest cached id
            // becomes the fetch start.
            val local = withContext(Dispatchers.IO) { LoadLocalMessagesCall(this@ChatActivity).run() }
            showMessages(visibleForUi(local))
            lastMessageId = withContext(Dispatchers.IO) { LoadMaxLocalIdCall(this@ChatActivity).run() }
            // cachedUpTo is a snapshot, because the polling loop below may raise lastMessageId
            // while this fetch runs. Example: cache up to 100 and a full sync; a poll adds 101
            // meanwhile; the server answer holds 1..100, so applyFetch keeps row 101.
            val cachedUpTo = lastMessageId
            // The server catches up from the cache's newest message, or from zero when a full
            // sync is due, which replaces the cached chat.
            val fullSync = System.currentTimeMillis() - PrefsManager.getChatFullSyncAt(contactId) > FULL_SYNC_MS
            // syncSinceId turns the full-sync decision into the id the fetch starts after.
            val since = withContext(Dispatchers.IO) { syncSinceId(fullSync) }
            withContext(Dispatchers.IO) { fetchSyncResult(since) }.onSuccess { result ->
                applyFetch(result, fullSync, cachedUpTo)
                // The full-sync time is stored only after a successful fetch, so a failed full
                // sync is tried again on the next open.
                if (fullSync) PrefsManager.setChatFullSyncNow(contactId)
            }
            // A first poll right after the sync also flushes queued sends without waiting for the
            // loop.
            pollChat()
        }
        // launchWhenStarted suspends the loop while the screen is stopped and cancels it with the
        // lifecycle, so there is no polling in the background; a tick that finds a poll running
        // does nothing.
        lifecycleScope.launchWhenStarted {
            while (true) {
                delay(POLL_INTERVAL_MS)
                pollChat()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Tells the server that typing ended, but only if a ping was sent.
        stopTyping()
        ChatAudioPlayer.stop()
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
        // The running poll's job is kept so the 3-second loop and the first poll do not overlap.
        if (pollJob?.isActive == true) return
        pollJob = lifecycleScope.launch {
            // Flushing comes first: replaceLocal raises lastMessageId for each accepted send
            // before fetchNewMessages runs.
            flushPending()
            withContext(Dispatchers.IO) { fetchNewMessages() }.onSuccess { applyFetch(it) }
        }
    }

    /** A full replace keeps the rows newer than [cachedUpTo] that came while its answer was on the way. */
    private suspend fun applyFetch(result: MessageFetchResult, fullReplace: Boolean = false, cachedUpTo: Long = 0L) {
        val visible = visibleForUi(result.messages)
        withContext(Dispatchers.IO) {
            // A full replace wipes this contact's cache before the server's rows go in; both steps
            // run in one IO block.
            if (fullReplace) MessageCache.clear(contactId)
            MessageCache.upsertAll(contactId, visible)
        }
        val hasNew = if (fullReplace) {
            // Pending rows have negative ids, never above cachedUpTo, so they are not in kept;
            // showMessages adds them back from PendingMessageStore.
            val kept = shownMessages().filter { row -> row.id > cachedUpTo && visible.none { it.id == row.id } }
            showMessages(visible + kept)
            // The clear removed these rows from the cache as well, so they are written back.
            withContext(Dispatchers.IO) { MessageCache.upsertAll(contactId, kept) }
            // A full replace always counts as new so that the list scrolls down.
            true
        } else {
            // mergeServerMessages reports whether new rows appeared, which decides the scroll.
            adapter.mergeServerMessages(visible)
        }
        applyReactions(result.reactionPatches)
        // A result with no reaction events does not touch the stored reaction cursor.
        if (result.maxReactionEventId > 0) {
            PrefsManager.setReactionCursor(contactId, result.maxReactionEventId)
        }
        // lastMessageId never goes down; an empty answer leaves it as it was.
        lastMessageId = maxOf(lastMessageId, visible.maxOfOrNull { it.id } ?: 0L)
        if (hasNew) scrollToBottom()
        // The typing indicator follows each fetch: shown when the result says the contact types,
        // hidden otherwise.
        if (result.contactTyping) binding.layoutTypingIndicator.visibility = View.VISIBLE else hideTyping()
        // A result without presence leaves the toolbar status as it was.
        result.contactPresence?.let(::showPresence)
        prefetchAudio(visible)
    }

    /** The audio rows among [messages] show their length once it is read. */
    private suspend fun prefetchAudio(messages: List<MessageDto>) {
        // Audio rows without a media URL are skipped, and the adapter is refreshed only when at
        // least one URL was read.
        val audioUrls = messages.filter { it.message_type == "audio" }.mapNotNull { it.media_url }
        if (audioUrls.isNotEmpty()) {
            prefetchAudioDurations(audioUrls)
            adapter.notifyAudioDurationsRefreshed()
        }
    }

    /**
     * Positions for which getMessage gives null are left out.
     */
    private fun shownMessages() = (0 until adapter.itemCount).mapNotNull(adapter::getMessage)

    /** The patched rows go into the cache as well, so that a reopened chat keeps its reactions. */
    private suspend fun applyReactions(patches: List<ReactionPatchDto>) {
        // The adapter is patched first, and the patched rows are read back from it for the cache,
        // so patches for messages not shown never reach the cache.
        adapter.applyReactionPatches(patches)
        val patched = shownMessages().filter { row -> patches.any { it.message_id == row.id } }
        withContext(Dispatchers.IO) { MessageCache.upsertAll(contactId, patched) }
    }

    /** Replaces the rows with these messages, followed by the queued sends of this chat. */
    private fun showMessages(list: List<MessageDto>) {
        adapter.setMessages(list)
        // Queued sends are added after the server rows, so they stay at the bottom.
        PendingMessageStore.forContact(contactId).forEach { adapter.addMessage(pendingRow(it)) }
        scrollToBottom()
    }

    private fun showPresence(presence: ContactPresenceDto) {
        toolbarContact.textContactStatus.text =
            if (presence.is_online) getString(R.string.status_online) else MessageTimeFormatter.format(presence.last_seen)
    }

    private fun askAttach() {
        // The order decides the meaning of which: 0 photo gallery, 1 photo camera, 2 video
        // gallery, 3 video camera. Example: which = 3 gives video (3 ≥ 2) by camera (odd).
        val options = listOf(R.string.attach_photo, R.string.attach_camera, R.string.attach_video, R.string.attach_video_camera)
        AlertDialog.Builder(this)
            .setTitle(R.string.attach_media)
            .setItems(options.map(::getString).toTypedArray()) { _, which ->
                attachVideo = which >= 2
                when {
                    which % 2 == 0 -> {
                        // openingPicker tells RondoniaApp that leaving for the picker should not
                        // lock the app.
                        openingPicker = true
                        pickMedia.launch(if (attachVideo) "video/*" else "image/*")
                    }
                    granted(Manifest.permission.CAMERA) -> startCapture()
                    else -> cameraPermission.launch(Manifest.permission.CAMERA)
                }
            }
            .show()
    }

    /** The camera writes into a cache file shared through the FileProvider. */
    private fun startCapture() {
        // The timestamp keeps file names apart, and the extension follows the photo or video
        // choice.
        val file = File(cacheDir, "camera_${System.currentTimeMillis()}.${if (attachVideo) "mp4" else "jpg"}")
        // FILE_PROVIDER must match the authority declared for the FileProvider, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(this, FILE_PROVIDER, file).also { captureUri = it }
        openingPicker = true
        // The write grant lets the camera app write into the shared cache file.
        capture.launch(
            Intent(if (attachVideo) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        )
    }

    private fun askMediaOptions(uri: Uri) = if (attachVideo) askVideoOptions(uri) else askPhotoOptions(uri)

    private fun askPhotoOptions(uri: Uri) {
        val options = DialogSendPhotoBinding.inflate(layoutInflater)
        options.switchCompressPhoto.isChecked = PrefsManager.getCompressPhotosDefault()
        // The duration choice is shown only when view-once is selected.
        options.radioPhotoType.setOnCheckedChangeListener { _, checkedId ->
            options.layoutSingleViewDuration.isVisible = checkedId == R.id.radioPhotoSingleView
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.send_photo_options)
            .setView(options.root)
            .setPositiveButton(R.string.send_photo) { _, _ ->
                val compress = options.switchCompressPhoto.isChecked
                PrefsManager.setCompressPhotosDefault(compress)
                val viewOnce = options.radioPhotoSingleView.isChecked
                // Any other choice, including none, gives 10 seconds.
                val seconds = when (options.radioViewDuration.checkedRadioButtonId) {
                    R.id.radioDuration1 -> 1
                    R.id.radioDuration5 -> 5
                    else -> 10
                }
                val type = if (viewOnce) "single_view" else "image"
                // Photos are sent without a reply id, and replyTo stays set. A failed upload is
                // queued with the prepared file's path and the chosen seconds.
                uploadMedia(type, "", { prepareUploadFile(uri, compress) },
                    { file, localId -> sendPhotoResult(file, viewOnce, seconds, localId) },
                    { file, localId -> PendingOutboundMessage(localId, contactId, type, imagePath = file.path, viewSeconds = seconds) })
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun askVideoOptions(uri: Uri) {
        val options = DialogSendVideoBinding.inflate(layoutInflater)
        options.switchCompressVideo.isChecked = PrefsManager.getCompressVideosDefault()
        AlertDialog.Builder(this)
            .setTitle(R.string.send_video_options)
            .setView(options.root)
            .setPositiveButton(R.string.send_video) { _, _ ->
                val compress = options.switchCompressVideo.isChecked
                PrefsManager.setCompressVideosDefault(compress)
                val viewOnce = options.radioVideoSingleView.isChecked
                val type = if (viewOnce) "single_view" else "video"
                // The uploading row of a view-once video is told apart from a photo's by its content.
                uploadMedia(type, if (viewOnce) "upload_video" else "", { sendVideoFileResult(uri, compress).getOrThrow() },
                    { file, localId -> sendVideoResult(file, viewOnce, localId) },
                    { file, localId -> PendingOutboundMessage(localId, contactId, type, videoPath = file.path) })
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Shows an uploading row while the file is prepared and uploaded with progress; the server's
     * message replaces it, or it is marked failed and queued. A file that cannot be prepared is
     * dropped with its reason.
     */
    private fun uploadMedia(
        type: String,
        rowContent: String,
        prepare: suspend () -> File,
        upload: suspend (File, Long) -> Result<MessageDto>,
        queued: (File, Long) -> PendingOutboundMessage
    ) {
        // A negative local id marks the row as not yet known to the server.
        val localId = newLocalId()
        adapter.addMessage(
            MessageDto(
                id = localId,
                sender_id = PrefsManager.getUserId(),
                receiver_id = contactId,
                content = rowContent,
                message_type = type,
                timestamp = "",
                upload_progress = 0
            )
        )
        scrollToBottom()
        lifecycleScope.launch {
            // prepare runs in the lifecycle scope's context; only upload is moved to the IO
            // dispatcher. A failed preparation removes the row and queues nothing.
            val file = runCatching { prepare() }.getOrElse { e ->
                adapter.removeUploading(localId)
                toast(e.message)
                return@launch
            }
            // On failure the row stays, marked failed with the file's path, and the entry is
            // queued so flushPending can retry it.
            withContext(Dispatchers.IO) { upload(file, localId) }
                .onSuccess { replaceLocal(localId, it) }
                .onFailure { e ->
                    adapter.markUploadFailed(localId, file.path)
                    queuePending(queued(file, localId))
                    toast(e.message)
                }
        }
    }

    private fun startRecording() {
        // The recording goes to a temp file in the app's cache directory.
        val file = File.createTempFile("voice_", ".m4a", cacheDir)
        val rec = MediaRecorder()
        // MediaRecorder needs this order (source, format, encoder, output file, prepare, start);
        // any throw releases the recorder and deletes the file.
        try {
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setOutputFile(file.path)
            rec.prepare()
            rec.start()
        } catch (e: Exception) {
            rec.release()
            file.delete()
            toast(e.message)
            return
        }
        recorder = rec
        recordingFile = file
        recordingStartedAt = SystemClock.elapsedRealtime()
        binding.layoutRecording.isVisible = true
        recordingJob = lifecycleScope.launch {
            while (true) {
                // The label gets minutes and seconds: after 75 s the arguments are 1 and 15.
                val seconds = ((SystemClock.elapsedRealtime() - recordingStartedAt) / 1000).toInt()
                binding.textRecordingTime.text = getString(R.string.recording_time, seconds / 60, seconds % 60)
                delay(1000)
            }
        }
    }

    /** Releasing the mic sends the recording with the reply id, if any; a too short one is dropped. */
    private fun stopRecording() {
        // A release with no recording running, such as the UP after a permission request, does
        // nothing.
        val rec = recorder ?: return
        val file = recordingFile ?: return
        // The field is cleared first, so a second UP or CANCEL returns at once.
        recorder = null
        recordingJob?.cancel()
        binding.layoutRecording.isVisible = false
        // stop() throws when nothing was recorded yet.
        val stopped = runCatching { rec.stop() }.isSuccess
        rec.release()
        // A recording shorter than MIN_RECORDING_MS is deleted: released after 800 ms, nothing is
        // sent.
        if (!stopped || SystemClock.elapsedRealtime() - recordingStartedAt < MIN_RECORDING_MS) {
            file.delete()
            toast(getString(R.string.audio_too_short))
            return
        }
        val replyId = replyTo?.id
        setReply(null)
        // The recorded file needs no preparation, so prepare just returns it.
        uploadMedia("audio", "", { file }, { f, localId -> sendAudioResult(f, replyId, localId) },
            { f, localId -> PendingOutboundMessage(localId, contactId, "audio", audioPath = f.path, replyToId = replyId) })
    }

    /** The progress of the playing audio row moves while ChatAudioPlayer plays. */
    private fun onPlaybackChanged() {
        adapter.notifyPlaybackStateChanged()
        // -1 means nothing is playing; only one ticker runs at a time, and it stops when playback
        // ends.
        if (ChatAudioPlayer.playingMessageId == -1L || playbackJob?.isActive == true) return
        playbackJob = lifecycleScope.launch {
            while (ChatAudioPlayer.playingMessageId != -1L) {
                adapter.notifyAudioProgress()
                delay(PROGRESS_TICK_MS)
            }
        }
    }

    /** A photo or video opens in SingleViewActivity to be seen as often as one likes. */
    private fun openMedia(msg: MessageDto) {
        // Rows without a media URL do not open.
        val url = msg.media_url ?: return
        startActivity(
            Intent(this, SingleViewActivity::class.java)
                .putExtra(SingleViewActivity.EXTRA_MEDIA_URL, url)
                .putExtra(SingleViewActivity.EXTRA_FILENAME, Uri.parse(url).lastPathSegment)
                .putExtra(SingleViewActivity.EXTRA_EPHEMERAL, false)
        )
    }

    private fun openViewOnce(msg: MessageDto) {
        viewOnce.launch(
            Intent(this, SingleViewActivity::class.java)
                .putExtra(SingleViewActivity.EXTRA_MEDIA_URL, msg.media_url)
                .putExtra(SingleViewActivity.EXTRA_FILENAME, SingleViewPayload.parse(msg.content).filename)
                .putExtra(SingleViewActivity.EXTRA_MESSAGE_ID, msg.id)
                .putExtra(SingleViewActivity.EXTRA_DURATION_MS, msg.singleViewSeconds() * 1000L)
                .putExtra(SingleViewActivity.EXTRA_CAN_CONSUME, true)
        )
    }

    /** Each queued entry that goes through replaces its pending row; the others stay queued. */
    private suspend fun flushPending() {
        // Entries are sent one at a time in queue order; a failed one stays queued and keeps its
        // row.
        for (entry in PendingMessageStore.forContact(contactId)) {
            // The entry leaves the queue as soon as it is sent, even if the screen closes meanwhile.
            withContext(Dispatchers.IO) {
                // Removal happens inside the IO block, before the result returns to the screen.
                FlushPendingCall(entry, this@ChatActivity).run().onSuccess { PendingMessageStore.remove(entry.localId) }
            }.onSuccess { msg -> replaceLocal(entry.localId, msg) }
        }
        // The banner count drops by the entries that went through.
        updatePendingBanner()
    }

    /** The server's message takes the place of the local row and goes into the cache. */
    private suspend fun replaceLocal(localId: Long, msg: MessageDto) {
        adapter.replacePending(localId, msg)
        withContext(Dispatchers.IO) { MessageCache.append(contactId, msg) }
        // The cache write happens before lastMessageId moves, and lastMessageId never goes down.
        lastMessageId = maxOf(lastMessageId, msg.id)
        prefetchAudio(listOf(msg))
    }

    private fun loadOlderPage() {
        if (loadingOlder) return
        loadingOlder = true
        lifecycleScope.launch {
            // The page is fetched before the oldest shown id, and the flag is reset only after the
            // prepend, so pages arrive in order.
            val older = withContext(Dispatchers.IO) { fetchOlderPage(adapter.oldestMessageId()) }
            PrependOlderMessagesCall(this@ChatActivity, older).run()
            loadingOlder = false
        }
    }

    /**
     * The text is stored for the next flushPending instead of being sent now.
     */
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
        // The entry is stored before its row is shown, so it survives if the screen closes.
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
        // The request status comes before the queue: a pending request hides the count; with no
        // request and 2 queued, the banner reads "sending (2)".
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
        // On success the status is cleared, so the banner and its tap stop asking.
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
        // Null hides the reply bar and leaves its texts as they were.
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
        /**
         * Rows cannot be dragged; only a right swipe is handled.
         */
        override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

        /**
         * Rows the adapter refuses get no swipe direction at all.
         */
        override fun getSwipeDirs(rv: RecyclerView, vh: RecyclerView.ViewHolder): Int =
            if (adapter.canSwipeToReply(vh.bindingAdapterPosition)) super.getSwipeDirs(rv, vh) else 0

        override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {
            val position = vh.bindingAdapterPosition
            // Rebinding the row brings it back into place; without it the swiped row would stay
            // out of view.
            adapter.notifyItemChanged(position)
            adapter.getMessage(position)?.let(::setReply)
        }

        override fun onChildDraw(
            c: Canvas, rv: RecyclerView, vh: RecyclerView.ViewHolder,
            dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
        ) {
            // The reply icon fades in over the first third of the row's width: width 900 and dX
            // 150 give alpha 0.5.
            vh.itemView.findViewById<View>(R.id.iconSwipeReply)?.alpha = (3 * dX / vh.itemView.width).coerceIn(0f, 1f)
            super.onChildDraw(c, rv, vh, dX, dY, actionState, isCurrentlyActive)
        }
    }

    /** The reactions to pick from, and to remove one's own when there is one. */
    private fun askReaction(msg: MessageDto) {
        // The user's own reaction, if any, adds a remove item.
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
                applyReactions(listOf(ReactionPatchDto(updated.id, updated.reactions.orEmpty())))
                // The stored reaction cursor only moves forward.
                if (cursor > PrefsManager.getReactionCursor(contactId)) PrefsManager.setReactionCursor(contactId, cursor)
            }.onFailure { toast(it.message) }
        }
    }

    private fun stopTyping() {
        if (typingSentAt == 0L) return
        // Resetting first means the next keystroke sends a fresh ping.
        typingSentAt = 0L
        lifecycleScope.launch(Dispatchers.IO) { clearTyping() }
    }

    /**
     * The action runs in the lifecycle scope, so it may suspend, for example for a network call.
     */
    private fun confirm(title: Int, message: Int?, positive: Int, action: suspend () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .apply { message?.let { setMessage(it) } }
            .setPositiveButton(positive) { _, _ -> lifecycleScope.launch { action() } }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun scrollToBottom() {
        // An empty list is not scrolled.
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
        // The chat poll interval while the screen is started.
        private const val POLL_INTERVAL_MS = 3_000L
        private const val TYPING_PING_MS = 3_000L
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day between full syncs of a chat.
        private const val FULL_SYNC_MS = 24 * 60 * 60 * 1000L
        private const val FILE_PROVIDER = "com.torveno.fileprovider"
        private const val MIN_RECORDING_MS = 1_000L
        private const val PROGRESS_TICK_MS = 250L
        // The order sets the dialog indices used in askReaction.
        private val REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")
    }
}
