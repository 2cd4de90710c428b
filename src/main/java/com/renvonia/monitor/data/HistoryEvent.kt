/*
 * Holds one timestamped history message with its kind and optional coordinates.
 */
package com.renvonia.monitor.data

data class HistoryEvent(
    val ms: Long,
    val message: String,
    val kind: String,
    val lat: Double?,
    val lng: Double?
)
