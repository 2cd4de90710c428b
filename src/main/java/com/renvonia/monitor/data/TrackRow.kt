/*
 * Carries one position report decoded with Gson; every field is nullable, so rows lacking a value
 * still decode with nulls.
 */
package com.renvonia.monitor.data

import com.google.gson.annotations.SerializedName

/**
 * receivedAt stays an unparsed string.
 */
data class TrackRow(
    val lat: Double?,
    val lng: Double?,
    val speed: Double?,
    val acc: Boolean?,
    val parked: Boolean? = null,
    @SerializedName("anchorLat") val anchorLat: Double? = null,
    @SerializedName("anchorLng") val anchorLng: Double? = null,
    val approximate: Boolean? = null,
    @SerializedName("receivedAt") val receivedAt: String?,
)
