/*
 * Caches remote audio durations in seconds, keyed by url, in a concurrent map. prefetch reads the
 * missing ones on the IO dispatcher; cachedSeconds only looks up the map and returns null until a
 * url has been read successfully. Unreadable urls are not stored, so a later prefetch tries them
 * again.
 */
package com.torveno.util

import android.media.MediaMetadataRetriever
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Durations of remote audio files, read once per url and kept in memory.
 */
object AudioDurationHelper {

    private val cache = ConcurrentHashMap<String, Int>()

    /** Reads the durations not yet cached; unreadable urls are skipped. */
    suspend fun prefetch(urls: List<String>) {
        withContext(Dispatchers.IO) {
            for (url in urls.distinct()) {
                // Blank urls and urls already cached are skipped; distinct() avoids reading a
                // repeated url twice in one call.
                if (url.isBlank() || cache.containsKey(url)) continue
                readSeconds(url)?.let { cache[url] = it }
            }
        }
    }

    fun cachedSeconds(url: String): Int? = cache[url]

    /** 75 gives "1:15". */
    fun format(seconds: Int): String {
        val s = seconds.coerceAtLeast(0)
        // Example: 5 gives "0:05", and a negative value gives "0:00".
        return "%d:%02d".format(s / 60, s % 60)
    }

    private fun readSeconds(url: String): Int? {
        val r = MediaMetadataRetriever()
        return try {
            // The empty map means no extra request headers are sent.
            r.setDataSource(url, HashMap())
            val ms = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            // Rounds to the nearest second: 1499 ms gives 1 and 1500 ms gives 2. A result of 0,
            // from any duration under 500 ms, becomes null and is not cached.
            ms?.let { ((it + 500) / 1000).toInt() }?.takeIf { it > 0 }
        } catch (_: Exception) {
            null
        } finally {
            // Release always runs, even after a failure, and any error it throws is ignored.
            runCatching { r.release() }
        }
    }
}
