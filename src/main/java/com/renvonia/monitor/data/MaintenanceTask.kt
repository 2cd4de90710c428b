/*
 * Describes one maintenance task tied to an optional device; every field except id is nullable,
 * and the odometer, due-date and done-at fields default to null when omitted in a constructor
 * call.
 */
package com.renvonia.monitor.data

data class MaintenanceTask(
    val id: String,
    val deviceId: String?,
    val name: String?,
    val description: String?,
    val status: String?,
    val target: String?,
    val byOdometer: Boolean? = null,
    val dueOdometerKm: Double? = null,
    val currentOdometerKm: Double? = null,
    val dueDate: String? = null,
    val doneAt: String? = null
)
