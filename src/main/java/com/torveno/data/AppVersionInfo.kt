/*
 * Data holder for an app update check result, with update flags, version codes and an APK link.
 */
package com.torveno.data

/**
 * Only success has no default, so the other fields fall back to false, zero or null.
 */
data class AppVersionInfo(
    val success: Boolean,
    val error: String? = null,
    val update_available: Boolean = false,
    val force_update: Boolean = false,
    val latest_version_code: Int = 0,
    val latest_version_name: String? = null,
    val min_version_code: Int = 0,
    val apk_url: String? = null,
    val message: String? = null
)
