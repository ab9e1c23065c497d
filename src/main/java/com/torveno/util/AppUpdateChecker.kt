package com.torveno.util

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.torveno.BuildConfig
import com.torveno.R
import com.torveno.data.PrefsManager
import com.torveno.data.RondoniaRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AppUpdateChecker {

    /**
     * Asks the server for a newer version and shows the update dialog; failures are silent.
     */
    fun check(activity: Activity, lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycleScope.launch {
            val info = withContext(Dispatchers.IO) {
                RondoniaRepository().checkAppUpdate(BuildConfig.VERSION_CODE)
            }.getOrNull() ?: return@launch
            if (!info.update_available || activity.isFinishing) return@launch
            // A dismissed version is not offered again unless the update is forced.
            if (!info.force_update && PrefsManager.getDismissedUpdateVersionCode() >= info.latest_version_code) {
                return@launch
            }
            val builder = AlertDialog.Builder(activity)
                .setTitle(if (info.force_update) R.string.update_required_title else R.string.update_available_title)
                .setMessage(info.message ?: activity.getString(R.string.update_default_message))
                .setCancelable(!info.force_update)
                .setPositiveButton(R.string.update_download) { _, _ ->
                    info.apk_url?.let { LinkOpener.open(activity, it) }
                    if (info.force_update) activity.finish()
                }
            if (!info.force_update) {
                builder.setNegativeButton(R.string.update_later) { _, _ ->
                    PrefsManager.setDismissedUpdateVersionCode(info.latest_version_code)
                }
            }
            builder.show()
        }
    }
}
