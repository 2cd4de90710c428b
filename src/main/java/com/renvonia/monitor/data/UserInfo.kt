/*
 * Describes a user; only id and role are non-null.
 */
package com.renvonia.monitor.data

data class UserInfo(
    val id: String,
    val username: String?,
    val role: String,
    val name: String?,
    val client: String?,
)
