/*
 * Runs a one-shot update check in the given owner's lifecycle scope. The request carries the
 * installed version code and runs on the IO dispatcher; the dialog is built back on the main
 * thread. A forced update gets a dialog that cannot be cancelled and whose download button leaves
 * it open. An optional update can be put off, and the version put off is remembered in
 * PrefsManager.
 */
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
                // A failed request yields null and ends the check without any message.
                RondoniaRepository().checkAppUpdate(BuildConfig.VERSION_CODE)
            }.getOrNull() ?: return@launch
            // The dialog is skipped when the activity is already closing.
            if (!info.update_available || activity.isFinishing) return@launch
            // A dismissed version is not offered again unless the update is forced.
            if (!info.force_update && PrefsManager.getDismissedUpdateVersionCode() >= info.latest_version_code) {
                return@launch
            }
            // The version line is left out when the server sends no name; the message falls back
            // to a default text. The two parts are joined with a blank line.
            val message = listOfNotNull(
                info.latest_version_name?.let { activity.getString(R.string.update_version_label, it) },
                info.message ?: activity.getString(R.string.update_default_message)
            ).joinToString("\n\n")
            val builder = AlertDialog.Builder(activity)
                .setTitle(if (info.force_update) R.string.update_required_title else R.string.update_available_title)
                .setMessage(message)
                .setCancelable(!info.force_update)
                .setPositiveButton(R.string.update_download, null)
            if (!info.force_update) {
                // Only an explicit "later" tap records the version code. Cancelling an optional
                // dialog with Back stores nothing, so it shows again on the next check.
                builder.setNegativeButton(R.string.update_later) { _, _ ->
                    PrefsManager.setDismissedUpdateVersionCode(info.latest_version_code)
                }
            }
            val dialog = builder.show()
            // Set after show() so that "download" leaves a forced update's dialog open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Without an apk url the button opens nothing; an optional dialog still closes.
                info.apk_url?.let { LinkOpener.open(activity, it) }
                if (!info.force_update) dialog.dismiss()
            }
        }
    }
}
