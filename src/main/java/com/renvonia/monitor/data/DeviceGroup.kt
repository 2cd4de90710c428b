/*
 * Holds a group record: id and name are required, while color may be null.
 */
package com.renvonia.monitor.data

data class DeviceGroup(
    val id: String,
    val name: String,
    val color: String?
)
