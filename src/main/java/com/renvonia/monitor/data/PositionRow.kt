package com.renvonia.monitor.data

import com.google.gson.annotations.SerializedName

/** Una posición reciente de un vehículo. */
data class PositionRow(
    val imei: String?,
    val name: String?,
    @SerializedName("client_name") val clientName: String?,
    val lat: Double?,
    val lng: Double?,
    val speed: Double?,
    val acc: Boolean?,
    val parked: Boolean?,
    @SerializedName("received_at") val receivedAt: String?,
    // Momento del último reporte en que el vehículo estaba andando.
    @SerializedName("last_moved_at") val lastMovedAt: String? = null
)
