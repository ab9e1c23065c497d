/*
 * Keeps the app's preferences in one private SharedPreferences file behind a singleton: login
 * session and profile, PIN lock state, feature toggles, the last polled message id, per-contact
 * sync times and reaction cursors, and a serialized pending-outbound blob. init must run before
 * any other call, because every method reads the lateinit prefs field. Absent keys fall back to
 * fixed defaults, so only the nullable string getters can return null. Most writes use apply,
 * which returns at once and persists in the background; savePinSettings and setNeedsUnlock use
 * commit, which writes before returning.
 */
package com.torveno.data

import android.content.Context
import android.content.SharedPreferences

object PrefsManager {
    private const val NAME = "rondonia_prefs"
    private const val KEY_TOKEN = "token"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_NICKNAME = "nickname"
    private const val KEY_PROFILE_PIC = "profile_pic"
    private const val KEY_PIN_ENABLED = "pin_enabled"
    private const val KEY_PIN = "pin"
    private const val KEY_NOTIFICATIONS = "notifications_enabled"
    private const val KEY_LAST_POLL_ID = "last_poll_id"
    private const val KEY_NEEDS_UNLOCK = "needs_unlock"
    private const val KEY_DARK_MODE = "dark_mode_enabled"
    private const val KEY_COMPRESS_PHOTOS = "compress_photos_default"
    private const val KEY_COMPRESS_VIDEOS = "compress_videos_default"
    private const val KEY_DISMISSED_UPDATE_VERSION = "dismissed_update_version_code"
    private const val KEY_CHAT_FULL_SYNC_PREFIX = "chat_full_sync_"

    private const val KEY_PENDING_OUTBOUND = "pending_outbound"

    /**
     * Reading this before init throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    }

    /**
     * A null profilePic removes the stored picture key rather than saving a value.
     */
    fun saveSession(userId: Int, nickname: String, token: String, profilePic: String? = null) {
        prefs.edit()
            .putInt(KEY_USER_ID, userId)
            .putString(KEY_NICKNAME, nickname)
            .putString(KEY_TOKEN, token)
            .putString(KEY_PROFILE_PIC, profilePic)
            .apply()
    }

    fun saveProfile(nickname: String, profilePic: String?) {
        prefs.edit()
            .putString(KEY_NICKNAME, nickname)
            .putString(KEY_PROFILE_PIC, profilePic)
            .apply()
    }

    fun getProfilePicUrl(): String? = prefs.getString(KEY_PROFILE_PIC, null)

    fun setProfilePicUrl(value: String?) {
        prefs.edit().putString(KEY_PROFILE_PIC, value).apply()
    }

    /**
     * clear removes every key in the file, including the PIN, theme, cursors and pending outbound
     * data, not just the session.
     */
    fun clearSession() {
        prefs.edit().clear().apply()
    }

    fun getPendingOutboundJson(): String? = prefs.getString(KEY_PENDING_OUTBOUND, null)

    /**
     * Removing on null makes getPendingOutboundJson return null again.
     */
    fun setPendingOutboundJson(json: String?) {
        if (json == null) {
            prefs.edit().remove(KEY_PENDING_OUTBOUND).apply()
        } else {
            prefs.edit().putString(KEY_PENDING_OUTBOUND, json).apply()
        }
    }

    /**
     * A missing token reads as "", so a fresh install counts as logged out.
     */
    fun isLoggedIn(): Boolean = getToken().isNotEmpty()

    fun getToken(): String = prefs.getString(KEY_TOKEN, "") ?: ""

    fun getUserId(): Int = prefs.getInt(KEY_USER_ID, 0)

    fun getNickname(): String = prefs.getString(KEY_NICKNAME, "") ?: ""

    fun getPinEnabled(): Boolean = prefs.getBoolean(KEY_PIN_ENABLED, false)

    fun setPinEnabled(value: Boolean) {
        prefs.edit().putBoolean(KEY_PIN_ENABLED, value).apply()
    }

    fun getPin(): String = prefs.getString(KEY_PIN, "") ?: ""

    fun setPin(value: String) {
        prefs.edit().putString(KEY_PIN, value).apply()
    }

    /**
     * Needs both the flag and a PIN of 4 to 8 characters: enabled with "123" gives false, "1234"
     * gives true.
     */
    fun isPinConfigured(): Boolean = getPinEnabled() && getPin().let { it.length in 4..8 }

    /**
     * Disabling stores an empty PIN, so isPinConfigured turns false; commit's result is ignored.
     */
    fun savePinSettings(enabled: Boolean, pinCode: String) {
        prefs.edit()
            .putBoolean(KEY_PIN_ENABLED, enabled)
            .putString(KEY_PIN, if (enabled) pinCode else "")
            .commit()
    }

    fun getNotificationsEnabled(): Boolean = prefs.getBoolean(KEY_NOTIFICATIONS, true)

    fun setNotificationsEnabled(value: Boolean) {
        prefs.edit().putBoolean(KEY_NOTIFICATIONS, value).apply()
    }

    fun getLastPollMessageId(): Long = prefs.getLong(KEY_LAST_POLL_ID, 0L)

    fun setLastPollMessageId(value: Long) {
        prefs.edit().putLong(KEY_LAST_POLL_ID, value).apply()
    }

    fun getNeedsUnlock(): Boolean = prefs.getBoolean(KEY_NEEDS_UNLOCK, false)

    fun setNeedsUnlock(value: Boolean) {
        prefs.edit().putBoolean(KEY_NEEDS_UNLOCK, value).commit()
    }

    fun getDarkModeEnabled(): Boolean = prefs.getBoolean(KEY_DARK_MODE, false)

    fun setDarkModeEnabled(value: Boolean) {
        prefs.edit().putBoolean(KEY_DARK_MODE, value).apply()
    }

    fun getCompressPhotosDefault(): Boolean = prefs.getBoolean(KEY_COMPRESS_PHOTOS, true)

    fun setCompressPhotosDefault(value: Boolean) {
        prefs.edit().putBoolean(KEY_COMPRESS_PHOTOS, value).apply()
    }

    fun getCompressVideosDefault(): Boolean = prefs.getBoolean(KEY_COMPRESS_VIDEOS, true)

    fun setCompressVideosDefault(value: Boolean) {
        prefs.edit().putBoolean(KEY_COMPRESS_VIDEOS, value).apply()
    }

    fun getDismissedUpdateVersionCode(): Int =
        prefs.getInt(KEY_DISMISSED_UPDATE_VERSION, 0)

    fun setDismissedUpdateVersionCode(value: Int) {
        // Negative codes are stored as 0, the same as the unset default.
        prefs.edit().putInt(KEY_DISMISSED_UPDATE_VERSION, value.coerceAtLeast(0)).apply()
    }

    /**
     * Contact 42 uses key "chat_full_sync_42"; 0 means no sync recorded.
     */
    fun getChatFullSyncAt(contactId: Int): Long =
        prefs.getLong(KEY_CHAT_FULL_SYNC_PREFIX + contactId, 0L)

    fun setChatFullSyncNow(contactId: Int) {
        prefs.edit().putLong(KEY_CHAT_FULL_SYNC_PREFIX + contactId, System.currentTimeMillis()).apply()
    }

    fun getReactionCursor(contactId: Int): Long =
        prefs.getLong(reactionCursorKey(contactId), 0L)

    fun setReactionCursor(contactId: Int, cursor: Long) {
        // Negative cursors are clamped to 0, matching the unset default.
        prefs.edit().putLong(reactionCursorKey(contactId), cursor.coerceAtLeast(0L)).apply()
    }

    /**
     * Contact 7 maps to "reaction_evt_7".
     */
    private fun reactionCursorKey(contactId: Int) = "reaction_evt_$contactId"

    internal fun getExtraString(key: String): String? = prefs.getString(key, null)

    /**
     * Lets callers write arbitrary keys in one batch, applied asynchronously; these keys share the
     * file with the ones above.
     */
    internal fun editExtra(block: SharedPreferences.Editor.() -> Unit) {
        val editor = prefs.edit()
        editor.block()
        editor.apply()
    }
}
