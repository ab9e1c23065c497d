/*
 * Prepares a picked video for upload, compressing it only when asked, and turns any thrown
 * exception into a failed Result.
 */
package com.torveno.ui.chat

import android.net.Uri
import com.torveno.util.VideoCompressor
import java.io.File

internal suspend fun ChatActivity.sendVideoFileResult(
    uri: Uri,
    shouldCompress: Boolean
): Result<File> =
    runCatching { VideoCompressor.prepareForUpload(this, uri, shouldCompress) }
