/*
 * Sends queued outbound chat messages through the repository, choosing the upload call by message
 * type. trySend handles one pending entry: text is trimmed, audio, photo and video files must
 * exist on disk, and links are parsed and then enriched with a fetched preview when one is
 * available. Entries that cannot be sent as stored (empty text, missing file, unparseable link)
 * are removed from PendingMessageStore at once. Repository failures and unknown types return a
 * failure without removing the entry. flushAll walks the store, removes each entry that sends
 * successfully and returns localId-to-server-message pairs.
 */
package com.torveno.sync

import com.torveno.data.MessageDto
import com.torveno.data.PendingMessageStore
import com.torveno.data.PendingOutboundMessage
import com.torveno.data.RondoniaRepository
import com.torveno.util.LinkPreviewParser
import java.io.File

/**
 * Envia as mensagens pendentes guardadas em [PendingMessageStore], identificadas pelo localId.
 */
object OutboundMessageSender {

    suspend fun trySend(entry: PendingOutboundMessage, repo: RondoniaRepository): Result<MessageDto> =
        when (entry.messageType) {
            "text" -> {
                // Whitespace-only text such as "  " trims to empty, so the entry is dropped
                // instead of being retried.
                val t = entry.text?.trim().orEmpty()
                if (t.isEmpty()) {
                    PendingMessageStore.remove(entry.localId)
                    Result.failure(IllegalArgumentException("Texto vazio"))
                } else {
                    repo.sendText(entry.contactId, t, entry.replyToId)
                }
            }
            "audio" -> {
                val path = entry.audioPath
                if (!path.isNullOrBlank() && File(path).exists()) {
                    // The progress callback is a no-op, so only the final Result is used.
                    repo.sendAudioWithProgress(entry.contactId, File(path), entry.replyToId) { }
                } else {
                    PendingMessageStore.remove(entry.localId)
                    Result.failure(IllegalArgumentException("Áudio não encontrado"))
                }
            }
            "image" -> sendPhotoEntry(entry, repo, viewOnce = false)
            "single_view" -> {
                // A single-view entry goes out as video when it has a video path, otherwise as a
                // view-once photo.
                if (!entry.videoPath.isNullOrBlank()) {
                    sendVideoEntry(entry, repo, isSingleView = true)
                } else {
                    sendPhotoEntry(entry, repo, viewOnce = true)
                }
            }
            "link" -> {
                val fallback = entry.text?.trim().orEmpty()
                // This DTO exists only to feed the parser; it carries the local id and the trimmed
                // text.
                val messageLike = MessageDto(
                    id = entry.localId,
                    sender_id = 0,
                    receiver_id = entry.contactId,
                    content = fallback,
                    message_type = "link",
                    timestamp = "",
                )
                val dto = LinkPreviewParser.fromMessage(messageLike)
                    ?: run {
                        PendingMessageStore.remove(entry.localId)
                        // Because run is inline, this return leaves trySend itself, so the preview
                        // fetch below is skipped.
                        return Result.failure(IllegalArgumentException("Link inválido"))
                    }
                // If the fetch fails, the parsed dto is sent as is; otherwise the parsed caption
                // replaces the fetched one unless it is null.
                val finalDto = repo.fetchLinkPreview(dto.url).getOrNull()?.let { full ->
                    full.copy(caption = dto.caption ?: full.caption)
                } ?: dto
                repo.sendLink(entry.contactId, finalDto, entry.replyToId)
            }
            "video" -> sendVideoEntry(entry, repo, isSingleView = false)
            else -> Result.failure(IllegalArgumentException("Tipo inválido"))
        }

    private suspend fun sendPhotoEntry(
        entry: PendingOutboundMessage,
        repo: RondoniaRepository,
        viewOnce: Boolean,
    ): Result<MessageDto> {
        val path = entry.imagePath
        return if (!path.isNullOrBlank() && File(path).exists()) {
            // viewSeconds is passed in both photo modes, even when viewOnce is false.
            repo.sendPhotoWithProgress(entry.contactId, File(path), viewOnce, entry.viewSeconds) { }
        } else {
            PendingMessageStore.remove(entry.localId)
            Result.failure(IllegalArgumentException("Arquivo não encontrado"))
        }
    }

    private suspend fun sendVideoEntry(
        entry: PendingOutboundMessage,
        repo: RondoniaRepository,
        isSingleView: Boolean,
    ): Result<MessageDto> {
        val path = entry.videoPath
        return if (!path.isNullOrBlank() && File(path).exists()) {
            repo.sendVideoWithProgress(entry.contactId, File(path), isSingleView) { }
        } else {
            PendingMessageStore.remove(entry.localId)
            Result.failure(IllegalArgumentException("Vídeo não encontrado"))
        }
    }

    /** Tenta enviar todas as entradas pendentes; devolve (localId, serverMessage) para reconciliar a UI. */
    suspend fun flushAll(repo: RondoniaRepository): List<Pair<Long, MessageDto>> {
        val out = mutableListOf<Pair<Long, MessageDto>>()
        // Iterates a copy, so removing entries inside the loop does not change the list being
        // walked.
        PendingMessageStore.all().toList().forEach { entry ->
            val result = trySend(entry, repo)
            // A failed entry is left in the store, unless trySend already removed it, and is
            // retried on the next flush.
            result.onSuccess { dto ->
                PendingMessageStore.remove(entry.localId)
                out.add(entry.localId to dto)
            }
        }
        return out
    }
}
