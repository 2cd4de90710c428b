/*
 * Holds one trip's time span, endpoints, distance and ordered point list.
 */
package com.renvonia.monitor.data

data class Trip(
    val startMs: Long,
    val endMs: Long,
    val startLat: Double,
    val startLng: Double,
    val endLat: Double,
    val endLng: Double,
    val km: Double,
    val points: List<TrackPt>,
)
