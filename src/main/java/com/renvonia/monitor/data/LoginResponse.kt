/*
 * Holds a login reply: a token string paired with a UserInfo.
 */
package com.renvonia.monitor.data

data class LoginResponse(
    val token: String,
    val user: UserInfo
)
