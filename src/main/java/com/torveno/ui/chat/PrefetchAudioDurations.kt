/*
 * Passes audio URLs to AudioDurationHelper.prefetch; unlike its neighbours, it needs no
 * ChatActivity.
 */
package com.torveno.ui.chat

import com.torveno.util.AudioDurationHelper

internal suspend fun prefetchAudioDurations(urls: List<String>) {
    AudioDurationHelper.prefetch(urls)
}
