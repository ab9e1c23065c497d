package com.torveno.security

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.torveno.data.PrefsManager

/**
 * PIN lock state, kept in PrefsManager so it survives the process.
 */
object AppSecurity {

    val needsUnlock: Boolean
        get() = PrefsManager.getNeedsUnlock()

    fun unlock(context: Context) {
        PrefsManager.setNeedsUnlock(false)
    }

    /** Without a configured PIN there is nothing to unlock, so a pending lock is cleared. */
    fun unlockIfPinDisabled(context: Context) {
        if (!PrefsManager.isPinConfigured()) unlock(context)
    }

    /**
     * A lock shows only when both hold, so a pending needsUnlock without a configured PIN shows
     * nothing.
     */
    fun shouldShowLock(): Boolean = PrefsManager.isPinConfigured() && PrefsManager.getNeedsUnlock()

    fun cancelNotifications(context: Context) {
        // This removes every notification the app posted, message notifications included.
        NotificationManagerCompat.from(context).cancelAll()
    }
}
