/*
 * Holds one geo link record as Gson decodes it from JSON, with each snake_case key mapped to its
 * field by SerializedName.
 */
package com.renvonia.monitor.data

import com.google.gson.annotations.SerializedName

/**
 * Every field except id is declared nullable, and the time fields are kept as plain strings.
 */
data class GeoLink(
    val id: String,
    @SerializedName("device_id") val deviceId: String?,
    @SerializedName("device_ids") val deviceIds: List<String>?,
    @SerializedName("vehicle_name") val vehicleName: String?,
    val mode: String?,
    @SerializedName("range_start") val rangeStart: String?,
    @SerializedName("range_end") val rangeEnd: String?,
    @SerializedName("valid_from") val validFrom: String?,
    @SerializedName("expires_at") val expiresAt: String?,
    val token: String?,
    val description: String?,
    @SerializedName("show_speed") val showSpeed: Boolean?,
    @SerializedName("allow_nav") val allowNav: Boolean?,
    @SerializedName("created_at") val createdAt: String?
)
