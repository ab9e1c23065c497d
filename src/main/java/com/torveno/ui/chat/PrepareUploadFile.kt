/*
 * Turns a picked Uri into a File for upload through ImageCompressor, with the activity as context
 * and compress passed through.
 */
package com.torveno.ui.chat

import android.net.Uri
import com.torveno.util.ImageCompressor
import java.io.File

internal suspend fun ChatActivity.prepareUploadFile(uri: Uri, compress: Boolean): File =
    ImageCompressor.prepareForUpload(this, uri, compress)
