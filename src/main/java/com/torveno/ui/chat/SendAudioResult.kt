/*
 * Uploads audio for this contact, as a reply when replyId is set, and posts each progress value to
 * the UI thread for the localId row.
 */
package com.torveno.ui.chat

import com.torveno.data.MessageDto
import java.io.File

internal suspend fun ChatActivity.sendAudioResult(
    file: File,
    replyId: Long?,
    localId: Long
): Result<MessageDto> =
    repo.sendAudioWithProgress(contactId, file, replyId) { p ->
        runOnUiThread { adapter.updateUploadProgress(localId, p) }
    }
