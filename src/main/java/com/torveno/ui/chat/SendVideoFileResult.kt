package com.torveno.ui.chat

/**
 * Any exception from preparing the file becomes a failed Result instead of being thrown.
 */
internal suspend fun ChatActivity.sendVideoFileResult(
    uri: android.net.Uri,
    shouldCompress: Boolean
): Result<java.io.File> =
    runCatching { com.torveno.util.VideoCompressor.prepareForUpload(this, uri, shouldCompress) }
