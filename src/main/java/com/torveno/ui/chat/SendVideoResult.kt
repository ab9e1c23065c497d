/*
 * Uploads a video file to the contact and reports progress to the row with the given local id.
 */
package com.torveno.ui.chat

import com.torveno.data.MessageDto
import java.io.File

internal suspend fun ChatActivity.sendVideoResult(
    file: File,
    viewOnce: Boolean,
    localId: Long
): Result<MessageDto> =
    repo.sendVideoWithProgress(contactId, file, viewOnce, SendVideoProgressLambda(this, localId))
