// Stand-in for the app's PHP chat server, which is outside this project. It answers every path
// the app calls (data/ApiClient.kt, data/RondoniaRepository.kt) from state kept in memory, with
// uploads in a folder, for the tests and the README's start command.
package com.torveno.stubs

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.torveno.BuildConfig
import com.torveno.data.ChatItemDto
import com.torveno.data.ContactPresenceDto
import com.torveno.data.MessageDto
import com.torveno.data.MessageReactionAgg
import com.torveno.data.MessageReplyDto
import com.torveno.data.ReactionPatchDto
import com.torveno.data.UserDto
import com.torveno.util.SingleViewPayload
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.buffer
import okio.source

/**
 * Binds 127.0.0.1 on [port] (0 picks a free one); [start] serves, [stop] ends. The app_version
 * settings can be changed while it runs.
 */
class ChatServer(
    port: Int = 0,
    private val uploadDir: File,
    var latestVersionCode: Int = BuildConfig.VERSION_CODE,
    var latestVersionName: String = BuildConfig.VERSION_NAME,
    var minVersionCode: Int = 1,
    var apkUrl: String? = null,
    var updateMessage: String? = null,
) {
    /** One request as the server read it: query and form fields, uploaded file names by field. */
    data class Received(val path: String, val fields: Map<String, String>, val files: Map<String, String>)

    private class Upload(val name: String, val bytes: ByteArray)
    private class Call(
        val path: String,
        val fields: Map<String, String>,
        val files: Map<String, Upload>,
        val token: String?,
    ) {
        val action get() = fields["action"].orEmpty()
        fun field(name: String) = fields[name].orEmpty()
        fun id(name: String) = fields[name]?.toLongOrNull() ?: 0L
    }

    /** A refused request: `{success:false, error}` with HTTP [code]. */
    private class Refused(message: String, val code: Int = 200) : Exception(message)

    private class User(val id: Int, var nickname: String, val password: String) {
        var profilePic: String? = null
        var online = false
        var lastSeenMs = 0L
        var timezone: String? = null
    }

    /** A contact request from [from] to [to]; both see each other once it is accepted. */
    private class Link(val from: Int, val to: Int, var accepted: Boolean = false) {
        fun has(a: Int, b: Int) = (from == a && to == b) || (from == b && to == a)
        fun other(me: Int) = if (from == me) to else from
    }

    private class Message(
        val id: Long,
        val senderId: Int,
        val receiverId: Int,
        val type: String,
        var content: String,
        var file: String?,
        val reply: MessageReplyDto?,
        val viewSeconds: Int?,
    ) {
        val timestamp: String = now()
        var read = false
        var delivered = false
        /** Read, delivered or consumed since the sender last got this message. */
        var changed = false
        val reactions = LinkedHashMap<Int, String>()
        fun between(a: Int, b: Int) = (senderId == a && receiverId == b) || (senderId == b && receiverId == a)
    }

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val executor: ExecutorService =
        Executors.newCachedThreadPool { Thread(it, "chat-server").apply { isDaemon = true } }
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val pages = LinkPreviewFetcher()
    private val lock = Any()

    private val users = LinkedHashMap<Int, User>()
    private val tokens = HashMap<String, Int>()
    private val links = mutableListOf<Link>()
    private val messages = LinkedHashMap<Long, Message>()
    /** Reaction events as (event id, message id); the event id is the clients' reaction cursor. */
    private val reactionEvents = mutableListOf<Pair<Long, Long>>()
    /** (typist, receiver) to the time the typing state lapses. */
    private val typingUntil = HashMap<Pair<Int, Int>, Long>()
    private var nextUserId = 1
    private var nextMessageId = 1L
    private var nextFile = 1

    /** Every request in arrival order, for tests to see what the app sent. */
    val received: MutableList<Received> = CopyOnWriteArrayList()

    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}/"

    init {
        uploadDir.mkdirs()
        http.executor = executor
        http.createContext("/") { handle(it) }
    }

    fun start(): ChatServer = apply { http.start() }

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.removePrefix("/")
            if (ex.requestMethod == "GET" && path.startsWith("uploads/")) {
                serveFile(ex, path.removePrefix("uploads/"))
                return
            }
            val call = read(ex, path)
            received += Received(path, call.fields, call.files.mapValues { it.value.name })
            val answer = when (path) {
                "app_version.php" -> appVersion(call)
                "link_preview.php" -> {
                    synchronized(lock) { user(call) }
                    // The page is fetched outside the lock, so a slow site holds up no other call.
                    pages.preview(call.field("url"))
                }
                else -> synchronized(lock) { route(call) }
            }
            respond(ex, 200, answer)
        } catch (e: Refused) {
            respond(ex, e.code, mapOf("success" to false, "error" to e.message))
        } catch (e: Exception) {
            respond(ex, 500, mapOf("success" to false, "error" to "Erro interno: ${e.message}"))
        }
    }

    private fun route(c: Call): Map<String, Any?> = when (c.path) {
        "auth.php" -> auth(c)
        "contacts.php" -> contacts(c, user(c))
        "messages.php" -> messages(c, user(c))
        "delete_media.php" -> deleteMedia(c, user(c))
        "clear.php" -> clear(c, user(c))
        else -> throw Refused("Caminho desconhecido: ${c.path}", 404)
    }

    // --- auth.php ---

    private fun auth(c: Call): Map<String, Any?> {
        when (c.action) {
            "register" -> {
                val nickname = freeNickname(c.field("nickname"), null)
                if (c.field("password").length < 4) refuse("A senha precisa de pelo menos 4 caracteres")
                val user = User(nextUserId++, nickname, c.field("password"))
                users[user.id] = user
                return ok("user" to userDto(user, newToken(user)))
            }
            "login" -> {
                val user = byNickname(c.field("nickname").trim())?.takeIf { it.password == c.field("password") }
                    ?: refuse("Apelido ou senha incorretos")
                return ok("user" to userDto(user, newToken(user)))
            }
        }
        val me = user(c)
        when (c.action) {
            "me" -> Unit
            "update_nickname" -> me.nickname = freeNickname(c.field("nickname"), me)
            "update_profile" -> {
                val name = store(c, "profile_pic", "pfp", "jpg")
                me.profilePic?.let { File(uploadDir, it).delete() }
                me.profilePic = name
            }
            "heartbeat", "offline" -> {
                me.online = c.action == "heartbeat"
                me.lastSeenMs = System.currentTimeMillis()
                c.fields["device_tz"]?.takeIf { it.isNotBlank() }?.let { me.timezone = it }
                return ok()
            }
            else -> refuse("Ação desconhecida")
        }
        return ok("user" to userDto(me))
    }

    private fun freeNickname(raw: String, self: User?): String {
        val nickname = raw.trim()
        if (nickname.length < 3) refuse("O apelido precisa de pelo menos 3 caracteres")
        if (byNickname(nickname).let { it != null && it != self }) refuse("Apelido já em uso")
        return nickname
    }

    private fun newToken(user: User): String = UUID.randomUUID().toString().also { tokens[it] = user.id }

    // --- contacts.php ---

    private fun contacts(c: Call, me: User): Map<String, Any?> = when (c.action) {
        "list" -> ok("chats" to links.filter { it.from == me.id || it.to == me.id }
            .map { chatItem(me, it) }
            .sortedByDescending { it.first }
            .map { it.second })
        "search" -> {
            val q = c.field("q").trim()
            ok("users" to if (q.isEmpty()) emptyList() else users.values
                .filter { it != me && it.nickname.contains(q, ignoreCase = true) }
                .map { userDto(it) })
        }
        "add" -> {
            val other = byNickname(c.field("nickname").trim()) ?: refuse("Usuário não encontrado")
            if (other == me) refuse("Você não pode adicionar a si mesmo")
            if (link(me.id, other.id) != null) refuse("Contato já adicionado")
            links += Link(me.id, other.id)
            ok("contact" to userDto(other), "status" to "sent")
        }
        "accept" -> {
            val request = links.find { it.from == c.id("contact_id").toInt() && it.to == me.id && !it.accepted }
                ?: refuse("Nenhum pedido pendente deste contato")
            request.accepted = true
            ok()
        }
        "remove" -> {
            val contactId = c.id("contact_id").toInt()
            links.remove(link(me.id, contactId) ?: refuse("Contato não encontrado"))
            dropConversation(me.id, contactId)
            ok()
        }
        else -> refuse("Ação desconhecida")
    }

    /** The list entry for one link, keyed by its last message id for the newest-first order. */
    private fun chatItem(me: User, link: Link): Pair<Long, ChatItemDto> {
        val other = users.getValue(link.other(me.id))
        val conversation = messages.values.filter { it.between(me.id, other.id) }
        val last = conversation.lastOrNull()
        val status = when {
            link.accepted -> "accepted"
            link.to == me.id -> "pending"
            else -> "sent"
        }
        return (last?.id ?: 0L) to ChatItemDto(
            id = other.id,
            nickname = other.nickname,
            profile_pic = picUrl(other),
            status = status,
            last_message = last?.let(::summary),
            last_timestamp = last?.timestamp,
            unread_count = conversation.count { it.senderId == other.id && !it.read },
        )
    }

    private fun summary(m: Message): String = when (m.type) {
        "text" -> m.content
        "link" -> runCatching { gson.fromJson(m.content, Map::class.java) }.getOrNull()
            ?.let { (it["title"] ?: it["url"]) as? String } ?: "Link"
        "image" -> "📷 Foto"
        "video" -> "🎥 Vídeo"
        "audio" -> "🎤 Áudio"
        else -> "Visualização única"
    }

    // --- messages.php ---

    private fun messages(c: Call, me: User): Map<String, Any?> = when (c.action) {
        "send" -> ok("message" to messageDto(send(c, me), me))
        "fetch" -> fetch(c, me)
        "poll" -> ok("messages" to messages.values
            .filter { it.receiverId == me.id && it.id > c.id("since_id") }
            .onEach { it.changed = it.changed || !it.delivered; it.delivered = true }
            .map { messageDto(it, me) })
        "react" -> {
            val m = messages[c.id("message_id")]?.takeIf { it.senderId == me.id || it.receiverId == me.id }
                ?: refuse("Mensagem não encontrada")
            val emoji = c.field("emoji").trim()
            // The same emoji again (or none) takes the user's reaction back; another replaces it.
            if (emoji.isEmpty() || m.reactions[me.id] == emoji) {
                m.reactions.remove(me.id)
            } else {
                m.reactions[me.id] = emoji
            }
            val event = (reactionEvents.lastOrNull()?.first ?: 0L) + 1
            reactionEvents += event to m.id
            ok("message" to messageDto(m, me), "max_reaction_event_id" to event)
        }
        "typing" -> {
            typingUntil[me.id to c.id("receiver_id").toInt()] = System.currentTimeMillis() + TYPING_LAPSE_MS
            ok()
        }
        "stop_typing" -> {
            typingUntil.remove(me.id to c.id("receiver_id").toInt())
            ok()
        }
        else -> refuse("Ação desconhecida")
    }

    private fun send(c: Call, me: User): Message {
        val other = users[c.id("receiver_id").toInt()] ?: refuse("Destinatário não encontrado")
        if (link(me.id, other.id) == null) refuse("Vocês ainda não são contatos")
        val id = nextMessageId++
        val replied = messages[c.id("reply_to_id")]?.takeIf { it.between(me.id, other.id) }
        val reply = replied?.let {
            MessageReplyDto(it.id, it.senderId, users[it.senderId]?.nickname, it.type, it.content)
        }
        var file: String? = null
        var seconds: Int? = null
        val content = when (val type = c.field("message_type")) {
            "text" -> c.field("content").ifBlank { refuse("Mensagem vazia") }
            "link" -> c.field("content").also {
                val url = runCatching { gson.fromJson(it, Map::class.java)?.get("url") as? String }.getOrNull()
                if (url.isNullOrBlank()) refuse("Prévia de link inválida")
            }
            "image" -> store(c, "image", "img", "jpg").also { file = it }
            "video" -> store(c, "video", "vid", "mp4").also { file = it }
            "audio" -> store(c, "audio", "aud", "m4a").also { file = it }
            "single_view" -> {
                val name = if ("video" in c.files) store(c, "video", "vid", "mp4") else store(c, "image", "img", "jpg")
                file = name
                val asked = c.fields["view_seconds"]?.toIntOrNull() ?: SingleViewPayload.DEFAULT_SECONDS
                SingleViewPayload.encode(name, asked).also { seconds = SingleViewPayload.parse(it).viewSeconds }
            }
            else -> refuse("Tipo de mensagem inválido: $type")
        }
        val message = Message(id, me.id, other.id, c.field("message_type"), content, file, reply, seconds)
        messages[id] = message
        typingUntil.remove(me.id to other.id)
        return message
    }

    private fun fetch(c: Call, me: User): Map<String, Any?> {
        val other = users[c.id("contact_id").toInt()] ?: refuse("Contato não encontrado")
        val conversation = messages.values.filter { it.between(me.id, other.id) }
        conversation.filter { it.senderId == other.id }.forEach {
            it.changed = it.changed || !it.read || !it.delivered
            it.read = true
            it.delivered = true
        }
        // A client without a cursor (the app leaves out 0) gets every reaction as a patch.
        val cursor = c.fields["since_reaction_id"]?.toLongOrNull() ?: 0L
        val patches = reactionEvents
            .filter { it.first > cursor }
            .map { it.second }
            .distinct()
            .mapNotNull { messages[it]?.takeIf { m -> m.between(me.id, other.id) } }
            .map { ReactionPatchDto(it.id, reactions(it, me)) }
        return ok(
            // The caller's own messages come again, once, when their state changed since it got them.
            "messages" to conversation.filter { it.id > c.id("since_id") || (it.senderId == me.id && it.changed) }
                .onEach { if (it.senderId == me.id) it.changed = false }
                .map { messageDto(it, me) },
            "contact_typing" to ((typingUntil[other.id to me.id] ?: 0L) > System.currentTimeMillis()),
            "contact_presence" to presence(other),
            "reaction_patches" to patches,
            "max_reaction_event_id" to (reactionEvents.lastOrNull()?.first ?: 0L),
        )
    }

    // --- delete_media.php and clear.php ---

    /** Consumes a view-once message for its receiver: the file goes and the content becomes "[vista]". */
    private fun deleteMedia(c: Call, me: User): Map<String, Any?> {
        val byId = c.id("message_id").takeIf { it > 0 }?.let { messages[it] }
        val m = (byId ?: messages.values.find { it.file != null && it.file == c.field("filename") })
            ?.takeIf { it.type == "single_view" && it.receiverId == me.id }
            ?: refuse("Mídia não encontrada")
        m.file?.let { File(uploadDir, it).delete() }
        m.file = null
        m.content = "[vista]"
        m.changed = true
        return ok()
    }

    private fun clear(c: Call, me: User): Map<String, Any?> {
        dropConversation(me.id, c.id("contact_id").toInt())
        return ok()
    }

    /** Deletes the messages between [a] and [b] with their files. */
    private fun dropConversation(a: Int, b: Int) {
        messages.values.filter { it.between(a, b) }.forEach { m ->
            m.file?.let { File(uploadDir, it).delete() }
            messages.remove(m.id)
        }
    }

    // --- app_version.php ---

    private fun appVersion(c: Call): Map<String, Any?> {
        val code = c.fields["version_code"]?.toIntOrNull() ?: refuse("version_code ausente")
        return ok(
            "update_available" to (code < latestVersionCode),
            "force_update" to (code < minVersionCode),
            "latest_version_code" to latestVersionCode,
            "latest_version_name" to latestVersionName,
            "min_version_code" to minVersionCode,
            "apk_url" to apkUrl,
            "message" to updateMessage,
        )
    }

    // --- shapes ---

    private fun userDto(u: User, token: String? = null) = UserDto(u.id, u.nickname, token, picUrl(u))

    private fun picUrl(u: User) = u.profilePic?.let(::fileUrl)

    private fun messageDto(m: Message, viewer: User) = MessageDto(
        id = m.id,
        sender_id = m.senderId,
        receiver_id = m.receiverId,
        content = m.content,
        media_url = m.file?.let(::fileUrl),
        message_type = m.type,
        timestamp = m.timestamp,
        is_read = if (m.read) 1 else 0,
        is_delivered = if (m.delivered) 1 else 0,
        sender_nickname = users[m.senderId]?.nickname,
        reply_to_id = m.reply?.id,
        reply = m.reply,
        view_seconds = m.viewSeconds,
        reactions = reactions(m, viewer),
    )

    private fun reactions(m: Message, viewer: User): List<MessageReactionAgg> =
        m.reactions.entries.groupBy({ it.value }, { it.key }).map { (emoji, ids) ->
            MessageReactionAgg(emoji, ids.size, ids, mine = viewer.id in ids)
        }

    private fun presence(u: User): ContactPresenceDto {
        val seen = u.lastSeenMs.takeIf { it > 0 }
        return ContactPresenceDto(
            id = u.id,
            nickname = u.nickname,
            profile_pic = picUrl(u),
            is_online = u.online && System.currentTimeMillis() - u.lastSeenMs < ONLINE_WINDOW_MS,
            last_seen = seen?.let {
                LocalDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneId.systemDefault()).format(TIME)
            },
            last_seen_epoch = seen?.div(1000),
            last_seen_timezone = u.timezone,
        )
    }

    // --- helpers ---

    private fun user(c: Call): User =
        c.token?.let(tokens::get)?.let(users::get) ?: throw Refused("Sessão inválida. Entre novamente.", 401)

    private fun byNickname(nickname: String) = users.values.find { it.nickname.equals(nickname, ignoreCase = true) }

    private fun link(a: Int, b: Int) = links.find { it.has(a, b) }

    /** Saves the upload in [field] under a new name, e.g. "vid_3.mp4", and returns that name. */
    private fun store(c: Call, field: String, prefix: String, ext: String): String {
        val upload = c.files[field] ?: refuse("Arquivo ausente: $field")
        val name = "${prefix}_${nextFile++}.$ext"
        File(uploadDir, name).writeBytes(upload.bytes)
        return name
    }

    private fun fileUrl(name: String) = "${baseUrl}uploads/$name"

    private fun read(ex: HttpExchange, path: String): Call {
        val fields = LinkedHashMap<String, String>()
        ex.requestURI.rawQuery?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            val pair = it.split('=', limit = 2)
            fields[decode(pair[0])] = decode(pair.getOrElse(1) { "" })
        }
        val files = LinkedHashMap<String, Upload>()
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
        if (boundary != null) {
            MultipartReader(ex.requestBody.source().buffer(), boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"].orEmpty()
                    val name = dispositionParam(disposition, "name")
                    val filename = dispositionParam(disposition, "filename")
                    when {
                        name == null -> Unit
                        filename != null -> files[name] = Upload(filename, part.body.readByteArray())
                        else -> fields[name] = part.body.readUtf8()
                    }
                    part.close()
                }
            }
        }
        val token = ex.requestHeaders.getFirst("Authorization")
            ?.takeIf { it.startsWith("Bearer ") }
            ?.substring(7)?.trim()
        return Call(path, fields, files, token?.takeIf { it.isNotEmpty() })
    }

    private fun dispositionParam(header: String, name: String): String? =
        Regex("""(?:^|;)\s*$name="([^"]*)"""").find(header)?.groupValues?.get(1)

    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

    private fun serveFile(ex: HttpExchange, name: String) {
        val file = File(uploadDir, name)
        if ('/' in name || name.startsWith(".") || !file.isFile) throw Refused("Arquivo não encontrado", 404)
        val type = when (file.extension) {
            "jpg" -> "image/jpeg"
            "mp4" -> "video/mp4"
            "m4a" -> "audio/mp4"
            else -> "application/octet-stream"
        }
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(200, file.length())
        ex.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
    }

    private fun respond(ex: HttpExchange, code: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private companion object {
        const val TYPING_LAPSE_MS = 5_000L
        const val ONLINE_WINDOW_MS = 90_000L
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        fun now(): String = LocalDateTime.now().format(TIME)
        fun ok(vararg fields: Pair<String, Any?>): Map<String, Any?> = mapOf("success" to true, *fields)
        fun refuse(error: String): Nothing = throw Refused(error)
    }
}
