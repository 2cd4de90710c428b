package com.renvonia.monitor.data

/** Un punto de la ruta real. */
data class TrackPt(
    val lat: Double,
    val lng: Double,
    /** marca de tiempo en ms */
    val ms: Long,
    val speed: Double
)
