/*
 * Opens the app's entry screens in a fresh task. After authentication it clears the unlock flag
 * and unlocks before opening the chat list. On resume, AppSecurity.shouldShowLock chooses between
 * the lock screen and the chat list.
 */
package com.torveno.ui

import android.content.Context
import android.content.Intent
import com.torveno.data.PrefsManager
import com.torveno.security.AppSecurity
import com.torveno.ui.lock.LockActivity
import com.torveno.ui.main.ChatListActivity

object NavigationHelper {

    fun openAfterAuth(context: Context) {
        PrefsManager.setNeedsUnlock(false)
        AppSecurity.unlock(context)
        context.startActivity(
            Intent(context, ChatListActivity::class.java).apply {
                // Clearing the task leaves the chat list as the only activity, so Back cannot
                // return to earlier screens.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
        )
    }

    fun openWhenResuming(context: Context) {
        val target = if (AppSecurity.shouldShowLock()) {
            LockActivity::class.java
        } else {
            ChatListActivity::class.java
        }
        context.startActivity(
            Intent(context, target).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
        )
    }
}
