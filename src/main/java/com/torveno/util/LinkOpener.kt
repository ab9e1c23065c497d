package com.torveno.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.torveno.R

/** Abre URLs http(s) com um Intent; mostra um toast se falhar. */
object LinkOpener {

    fun open(context: Context, url: String) {
        val fullUrl = when {
            url.startsWith("http://", ignoreCase = true) ||
                url.startsWith("https://", ignoreCase = true) -> url
            url.startsWith("www.", ignoreCase = true) -> "https://$url"
            else -> "https://$url"
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl)).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            // NEW_TASK lets a non-activity context start the browser; any failure, including no
            // matching app, shows a toast instead of crashing.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        try {
            context.startActivity(intent)
        } catch (_: Throwable) {
            Toast.makeText(context, R.string.link_open_failed, Toast.LENGTH_SHORT).show()
        }
    }
}
