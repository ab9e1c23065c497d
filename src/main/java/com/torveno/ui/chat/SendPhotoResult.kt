/*
 * Uploads a photo with its single-view flag and view time but no reply id; each progress value
 * goes through runOnUiThread, because the adapter must be updated on the main thread.
 */
package com.torveno.ui.chat

import com.torveno.data.MessageDto
import java.io.File

internal suspend fun ChatActivity.sendPhotoResult(
    file: File,
    singleView: Boolean,
    viewSeconds: Int,
    localId: Long
): Result<MessageDto> =
    repo.sendPhotoWithProgress(contactId, file, singleView, viewSeconds) { p ->
        runOnUiThread { adapter.updateUploadProgress(localId, p) }
    }
