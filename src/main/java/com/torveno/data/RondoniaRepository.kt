/*
 * Wraps the chat server's endpoints as synchronous calls that each return a Kotlin Result. A
 * method builds string fields, sends them through ApiClient as a query GET, a form POST or a
 * multipart file upload, and reads the JSON reply with the matching ApiClient parser. A reply
 * flagged unsuccessful, or one missing its payload, is turned into an exception by error();
 * runCatching then wraps it as Result.failure, along with any network or parsing exception. The
 * class keeps no state of its own. Message and reaction cursors come back in the results, and the
 * caller must store them and pass them into the next fetch.
 */
package com.torveno.data

import com.torveno.util.DeviceTimezone
import com.torveno.util.LinkPreviewParser
import com.torveno.util.SingleViewPayload
import java.io.File

/**
 * Has no fields, so every call depends only on its arguments and on ApiClient and PrefsManager.
 */
class RondoniaRepository {

    /**
     * Sent without auth so it works before login. The parsed reply is returned without a success
     * check, so only transport or parse exceptions become failures here.
     */
    fun checkAppUpdate(installedVersionCode: Int): Result<AppVersionInfo> = runCatching {
        val json = ApiClient.get(
            "app_version.php",
            mapOf("version_code" to installedVersionCode.toString()),
            auth = false
        )
        ApiClient.parseAppVersionResponse(json)
    }

    /**
     * Fails when the server says no or sends no user. The server's error text is preferred over
     * the local fallback message.
     */
    fun register(nickname: String, password: String): Result<UserDto> = runCatching {
        val json = ApiClient.postForm(
            "auth.php",
            mapOf("action" to "register", "nickname" to nickname, "password" to password),
            auth = false
        )
        val response = ApiClient.parseAuthResponse(json)
        if (!response.success || response.user == null) {
            error(response.error ?: "Erro no registro")
        }
        // error() never returns, so by this point user is known to be non-null.
        response.user
    }

    /**
     * Works like register, with the login action on the same endpoint and a different fallback
     * message.
     */
    fun login(nickname: String, password: String): Result<UserDto> = runCatching {
        val json = ApiClient.postForm(
            "auth.php",
            mapOf("action" to "login", "nickname" to nickname, "password" to password),
            auth = false
        )
        val response = ApiClient.parseAuthResponse(json)
        if (!response.success || response.user == null) {
            error(response.error ?: "Erro no login")
        }
        response.user
    }

    /**
     * A successful reply with no chats array gives an empty list, not a failure.
     */
    fun fetchChats(): Result<List<ChatItemDto>> = runCatching {
        val json = ApiClient.get("contacts.php", mapOf("action" to "list"))
        val response = ApiClient.parseChatListResponse(json)
        if (!response.success) error(response.error ?: "Erro")
        response.chats ?: emptyList()
    }

    /**
     * No success check is made, so a rejected search yields an empty list unless parsing throws.
     */
    fun searchUsers(q: String): Result<List<UserDto>> = runCatching {
        val json = ApiClient.get("contacts.php", mapOf("action" to "search", "q" to q))
        ApiClient.parseUserListResponse(json).users ?: emptyList()
    }

    /**
     * Adds a contact by nickname. Remove and accept, below, use the numeric contact id instead.
     */
    fun addContact(nickname: String): Result<Unit> = runCatching {
        val json = ApiClient.postForm("contacts.php", mapOf("action" to "add", "nickname" to nickname))
        val response = ApiClient.parseUnitResponse(json)
        if (!response.success) error(response.error ?: "Erro")
        Unit
    }

    fun deleteContact(contactId: Int): Result<Unit> = runCatching {
        val json = ApiClient.postForm(
            "contacts.php",
            mapOf("action" to "remove", "contact_id" to contactId.toString())
        )
        val response = ApiClient.parseUnitResponse(json)
        if (!response.success) error(response.error ?: "Erro")
        Unit
    }

    fun acceptContact(contactId: Int): Result<Unit> = runCatching {
        val json = ApiClient.postForm(
            "contacts.php",
            mapOf("action" to "accept", "contact_id" to contactId.toString())
        )
        val response = ApiClient.parseUnitResponse(json)
        if (!response.success) error(response.error ?: "Erro")
        Unit
    }

    /**
     * Incremental fetch for one conversation: sinceId asks only for messages after that id, and a
     * cursor of 0 asks for everything. The reaction cursor is sent only when it is positive, so 0
     * leaves since_reaction_id off the request.
     */
    fun fetchMessages(
        contactId: Int,
        sinceId: Long = 0,
        sinceReactionCursor: Long = 0
    ): Result<MessageFetchResult> = runCatching {
        val params = mutableMapOf(
            "action" to "fetch",
            "contact_id" to contactId.toString(),
            "since_id" to sinceId.toString()
        )
        if (sinceReactionCursor > 0) {
            params["since_reaction_id"] = sinceReactionCursor.toString()
        }
        val json = ApiClient.get("messages.php", params)
        val response = ApiClient.parseMessageListResponse(json)
        if (!response.success) error(response.error ?: "Erro")
        // The cursor is clamped to at least 0. A server value of -1 becomes 0, and on the next
        // call that value leaves since_reaction_id out of the query.
        MessageFetchResult(
            messages = response.messages ?: emptyList(),
            contactTyping = response.contact_typing,
            contactPresence = response.contact_presence,
            reactionPatches = response.reaction_patches ?: emptyList(),
            maxReactionEventId = response.max_reaction_event_id.coerceAtLeast(0L)
        )
    }

    /**
     * Returns the updated message with the latest reaction event id, clamped the same way as in
     * fetchMessages, so the caller can advance its reaction cursor.
     */
    fun reactToMessage(messageId: Long, emoji: String): Result<Pair<MessageDto, Long>> = runCatching {
        val json = ApiClient.postForm(
            "messages.php",
            mapOf("action" to "react", "message_id" to messageId.toString(), "emoji" to emoji)
        )
        val response = ApiClient.parseMessageResponse(json)
        if (!response.success || response.message == null) {
            error(response.error ?: "Erro")
        }
        response.message to response.max_reaction_event_id.coerceAtLeast(0L)
    }

    /**
     * Presence ping. It sends the device time zone id on every beat, as sendOffline does.
     */
    fun sendHeartbeat(): Result<Unit> = runCatching {
        val json = ApiClient.postForm("auth.php", presenceFields("heartbeat"))
        val response = ApiClient.parseUnitResponse(json)
        if (!response.success) error(response.error ?: "Erro")
        Unit
    }

    fun sendOffline(): Result<Unit> = runCatching {
        val json = ApiClient.postForm("auth.php", presenceFields("offline"))
        val response = ApiClient.parseUnitResponse(json)
        if (!response.success) error(response.error ?: "Erro")
        Unit
    }

    /**
     * Shared by sendHeartbeat and sendOffline so both presence actions carry the same time zone
     * field.
     */
    private fun presenceFields(action: String): Map<String, String> =
        mapOf(
            "action" to action,
            "device_tz" to DeviceTimezone.id()
        )

    /**
     * Typing state is posted per receiver. clearTyping sends the matching stop_typing action.
     */
    fun sendTyping(receiverId: Int): Result<Unit> = runCatching {
        val json = ApiClient.postForm(
            "messages.php",
            mapOf("action" to "typing", "receiver_id" to receiverId.toString())
        )
        val response = ApiClient.parseUnitResponse(json)
        if (!response.success) error(response.error ?: "Erro")
        Unit
    }

    fun clearTyping(receiverId: Int): Result<Unit> = runCatching {
        val json = ApiClient.postForm(
            "messages.php",
            mapOf("action" to "stop_typing", "receiver_id" to receiverId.toString())
        )
        val response = ApiClient.parseUnitResponse(json)
        if (!response.success) error(response.error ?: "Erro")
        Unit
    }

    /**
     * onProgress is handed straight to ApiClient, which reports the upload as a percent.
     */
    fun sendAudioWithProgress(
        receiverId: Int,
        audioFile: File,
        replyToId: Long? = null,
        onProgress: (percent: Int) -> Unit
    ): Result<MessageDto> = runCatching {
        val fields = mutableMapOf(
            "action" to "send",
            "receiver_id" to receiverId.toString(),
            "message_type" to "audio"
        )
        // A reply link is sent only for a positive id. With null or 0, no reply_to_id field goes
        // out.
        if (replyToId != null && replyToId > 0) fields["reply_to_id"] = replyToId.toString()
        val json = ApiClient.postMultipartWithProgress(
            "messages.php",
            fields,
            "audio",
            audioFile,
            "audio/mp4",
            onProgress
        )
        val response = ApiClient.parseMessageResponse(json)
        if (!response.success || response.message == null) {
            error(response.error ?: "Erro")
        }
        response.message
    }

    /**
     * The single-view flag switches message_type to single_view, and only then is view_seconds
     * sent. For a normal image, viewSeconds is ignored.
     */
    fun sendPhotoWithProgress(
        receiverId: Int,
        imageFile: File,
        singleView: Boolean,
        viewSeconds: Int = SingleViewPayload.DEFAULT_SECONDS,
        onProgress: (percent: Int) -> Unit
    ): Result<MessageDto> = runCatching {
        val fields = mutableMapOf(
            "action" to "send",
            "receiver_id" to receiverId.toString(),
            "message_type" to if (singleView) "single_view" else "image"
        )
        if (singleView) {
            fields["view_seconds"] = viewSeconds.toString()
        }
        val json = ApiClient.postMultipartWithProgress(
            "messages.php",
            fields,
            "image",
            imageFile,
            "image/jpeg",
            onProgress
        )
        val response = ApiClient.parseMessageResponse(json)
        if (!response.success || response.message == null) {
            error(response.error ?: "Erro")
        }
        response.message
    }

    /**
     * Unlike the photo path, a single-view video sends no view_seconds, and no reply id can be
     * attached.
     */
    fun sendVideoWithProgress(
        receiverId: Int,
        videoFile: File,
        singleView: Boolean,
        onProgress: (percent: Int) -> Unit
    ): Result<MessageDto> = runCatching {
        val fields = mutableMapOf(
            "action" to "send",
            "receiver_id" to receiverId.toString(),
            "message_type" to if (singleView) "single_view" else "video"
        )
        val json = ApiClient.postMultipartWithProgress(
            "messages.php",
            fields,
            "video",
            videoFile,
            "video/mp4",
            onProgress
        )
        val response = ApiClient.parseMessageResponse(json)
        if (!response.success || response.message == null) {
            error(response.error ?: "Erro")
        }
        response.message
    }

    /**
     * Delegates to sendPhotoWithProgress with singleView set to true, so the default view duration
     * is used.
     */
    fun sendSingleViewWithProgress(
        receiverId: Int,
        imageFile: File,
        onProgress: (percent: Int) -> Unit
    ): Result<MessageDto> = sendPhotoWithProgress(receiverId, imageFile, true, onProgress = onProgress)

    /**
     * Unlike fetchMessages, this sends no contact id, only the since_id cursor. A missing messages
     * array gives an empty list.
     */
    fun pollMessages(sinceId: Long): Result<List<MessageDto>> = runCatching {
        val json = ApiClient.get("messages.php", mapOf("action" to "poll", "since_id" to sinceId.toString()))
        val response = ApiClient.parseMessageListResponse(json)
        if (!response.success) error(response.error ?: "Erro")
        response.messages ?: emptyList()
    }

    /**
     * Success is decided by whether a preview object is present, not by a success flag. A missing
     * preview fails with the server error or a local fallback message.
     */
    fun fetchLinkPreview(url: String): Result<LinkPreviewDto> = runCatching {
        val json = ApiClient.get("link_preview.php", mapOf("url" to url))
        val response = ApiClient.parseLinkPreviewResponse(json)
        response.preview ?: error(response.error ?: "Pr\u00e9via indispon\u00edvel")
    }

    /**
     * The preview is serialized to JSON by LinkPreviewParser and sent as the message content in a
     * plain form post, not as an upload.
     */
    fun sendLink(receiverId: Int, preview: LinkPreviewDto, replyToId: Long? = null): Result<MessageDto> = runCatching {
        val params = mutableMapOf(
            "action" to "send",
            "receiver_id" to receiverId.toString(),
            "message_type" to "link",
            "content" to LinkPreviewParser.toJson(preview)
        )
        if (replyToId != null && replyToId > 0) params["reply_to_id"] = replyToId.toString()
        val json = ApiClient.postForm("messages.php", params)
        val response = ApiClient.parseMessageResponse(json)
        if (!response.success || response.message == null) {
            error(response.error ?: "Erro")
        }
        response.message
    }

    /**
     * Same reply-id rule as the uploads: only a positive replyToId adds reply_to_id.
     */
    fun sendText(receiverId: Int, content: String, replyToId: Long? = null): Result<MessageDto> = runCatching {
        val params = mutableMapOf(
            "action" to "send",
            "receiver_id" to receiverId.toString(),
            "message_type" to "text",
            "content" to content
        )
        if (replyToId != null && replyToId > 0) params["reply_to_id"] = replyToId.toString()
        val json = ApiClient.postForm(
            "messages.php",
            params
        )
        val response = ApiClient.parseMessageResponse(json)
        if (!response.success || response.message == null) {
            error(response.error ?: "Erro")
        }
        response.message
    }

    /**
     * Single-view upload without progress reporting. No view_seconds is sent, so the duration is
     * whatever the server applies.
     */
    fun sendSingleView(receiverId: Int, imageFile: File): Result<MessageDto> = runCatching {
        val json = ApiClient.postMultipart(
            "messages.php",
            mapOf(
                "action" to "send",
                "receiver_id" to receiverId.toString(),
                "message_type" to "single_view"
            ),
            "image",
            imageFile,
            "image/jpeg"
        )
        val response = ApiClient.parseMessageResponse(json)
        if (!response.success || response.message == null) {
            error(response.error ?: "Erro")
        }
        response.message
    }

    /**
     * message_id is added only when positive. The default of 0 sends the filename alone.
     */
    fun deleteMedia(filename: String, messageId: Long = 0): Result<Unit> = runCatching {
        val fields = mutableMapOf("filename" to filename)
        if (messageId > 0) fields["message_id"] = messageId.toString()
        val json = ApiClient.postForm("delete_media.php", fields)
        val response = ApiClient.parseUnitResponse(json)
        if (!response.success) error(response.error ?: "Erro")
        Unit
    }

    /**
     * Clears the conversation with one contact. On success it returns nothing beyond Unit.
     */
    fun clearChat(contactId: Int): Result<Unit> = runCatching {
        val json = ApiClient.postForm("clear.php", mapOf("contact_id" to contactId.toString()))
        val response = ApiClient.parseUnitResponse(json)
        if (!response.success) error(response.error ?: "Erro")
        Unit
    }

    /**
     * Reads the signed-in user's profile through the auth endpoint's me action, applying the same
     * user-required check as login.
     */
    fun fetchMe(): Result<UserDto> = runCatching {
        val json = ApiClient.get("auth.php", mapOf("action" to "me"))
        val response = ApiClient.parseAuthResponse(json)
        if (!response.success || response.user == null) {
            error(response.error ?: "Erro")
        }
        response.user
    }

    /**
     * The reply must carry the updated user, even though the caller only receives Unit.
     */
    fun updateNickname(nickname: String): Result<Unit> = runCatching {
        val json = ApiClient.postForm(
            "auth.php",
            mapOf("action" to "update_nickname", "nickname" to nickname)
        )
        val response = ApiClient.parseAuthResponse(json)
        if (!response.success || response.user == null) {
            error(response.error ?: "Erro")
        }
        // The profile is stored locally only after the server confirms, using the server's values
        // rather than the nickname that was passed in.
        PrefsManager.saveProfile(response.user.nickname, response.user.profile_pic)
        Unit
    }

    /**
     * Returns the updated user but, unlike updateNickname, does not write it to PrefsManager. The
     * caller has to save it.
     */
    fun updateProfilePhoto(file: File): Result<UserDto> = runCatching {
        val json = ApiClient.postMultipart(
            "auth.php",
            mapOf("action" to "update_profile"),
            "profile_pic",
            file,
            "image/jpeg"
        )
        val response = ApiClient.parseAuthResponse(json)
        if (!response.success || response.user == null) {
            error(response.error ?: "Erro")
        }
        response.user
    }
}
