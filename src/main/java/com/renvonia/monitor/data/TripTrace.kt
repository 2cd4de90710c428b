/*
 * All fields are nullable; line nests number lists two deep, while segs and puentes nest three
 * deep.
 */
package com.renvonia.monitor.data

data class TripTrace(
    val start: String?,
    val end: String?,
    val km: Double?,
    val line: List<List<Double>>?,
    val segs: List<List<List<Double>>>?,
    val crudo: Boolean?,
    val puentes: List<List<List<Double>>>? = null,
)
