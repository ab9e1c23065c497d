/*
 * Describes a contact's online state and when they were last seen.
 */
package com.torveno.data

/**
 * All three last-seen fields may be null.
 */
data class ContactPresenceDto(
    val id: Int,
    val nickname: String,
    val profile_pic: String? = null,
    val is_online: Boolean = false,
    val last_seen: String? = null,
    val last_seen_epoch: Long? = null,
    val last_seen_timezone: String? = null
)
