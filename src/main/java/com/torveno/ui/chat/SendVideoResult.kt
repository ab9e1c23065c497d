package com.torveno.ui.chat

/**
 * Progress reports are tied to localId, the row shown before the upload finishes.
 */
internal suspend fun ChatActivity.sendVideoResult(
    file: java.io.File,
    viewOnce: Boolean,
    localId: Long
): Result<com.torveno.data.MessageDto> =
    repo.sendVideoWithProgress(contactId, file, viewOnce, SendVideoProgressLambda(this, localId))
