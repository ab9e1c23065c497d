package com.torveno.data

/**
 * A user as the auth and contacts endpoints return it; token is only sent on login and register.
 */
data class UserDto(
    val id: Int,
    val nickname: String,
    val token: String? = null,
    val profile_pic: String? = null
)
