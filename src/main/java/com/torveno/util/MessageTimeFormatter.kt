/*
 * Converts a server timestamp in yyyy-MM-dd HH:mm:ss form to its HH:mm part, so a time of 14:05:33
 * gives 14:05. Null, blank or unparseable input gives an empty string.
 */
package com.torveno.util

import java.text.SimpleDateFormat
import java.util.Locale

/** Hora da mensagem: HH:mm (24h), só horas e minutos. */
object MessageTimeFormatter {

    private val serverFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    fun format(timestamp: String?): String {
        if (timestamp.isNullOrBlank()) return ""
        return try {
            val date = serverFormat.parse(timestamp.trim()) ?: return ""
            timeFormat.format(date)
        } catch (_: Throwable) {
            ""
        }
    }
}
