package com.renvonia.monitor.data

/** Cuerpo de POST api/auth/login. */
data class LoginRequest(
    val username: String,
    val password: String
)
