/*
 * Forces app-wide night mode on or off from the saved dark-mode preference, never following the
 * system setting.
 */
package com.torveno.util

import androidx.appcompat.app.AppCompatDelegate
import com.torveno.data.PrefsManager

object ThemeHelper {

    fun applySavedTheme() {
        AppCompatDelegate.setDefaultNightMode(
            if (PrefsManager.getDarkModeEnabled()) AppCompatDelegate.MODE_NIGHT_YES
            else AppCompatDelegate.MODE_NIGHT_NO,
        )
    }
}
