package com.torveno

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.torveno.data.MessageCache
import com.torveno.data.PrefsManager
import com.torveno.sync.MessageSyncService
import com.torveno.sync.PresenceSync
import com.torveno.ui.base.SecureActivity
import com.torveno.util.ThemeHelper

class RondoniaApp : Application() {

    /** Activities between onStart and onStop; above 0 means the app is in the foreground. */
    private var startedActivities = 0

    override fun onCreate() {
        super.onCreate()
        // PrefsManager and MessageCache are set up first because the lifecycle callbacks and the
        // sync start below read them.
        PrefsManager.init(this)
        MessageCache.init(this)
        ThemeHelper.applySavedTheme()

        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // Only the first started activity starts presence, when the count goes from 0 to
                // 1.
                if (startedActivities++ == 0) PresenceSync.start()
            }

            override fun onActivityStopped(activity: Activity) {
                // Leaving the app stops presence and, with a PIN set, locks it, unless it left for
                // its own picker or camera; a rotation is not leaving.
                if (--startedActivities == 0 && !activity.isChangingConfigurations) {
                    PresenceSync.stop()
                    // The flag is cleared below for every stopped activity, so it excuses only the
                    // one trip away it was set for.
                    val forPicker = (activity as? SecureActivity)?.openingPicker == true
                    if (PrefsManager.isPinConfigured() && !forPicker) PrefsManager.setNeedsUnlock(true)
                }
                (activity as? SecureActivity)?.openingPicker = false
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })

        // A stored session starts background sync with the app, as a fresh login does.
        if (PrefsManager.isLoggedIn()) MessageSyncService.start(this)
    }
}
