/*
 * Holds one notification entry for Gson parsing; only id is non-null, and the rule, device and
 * device-name keys map from snake_case JSON names through SerializedName.
 */
package com.renvonia.monitor.data

import com.google.gson.annotations.SerializedName

data class NotificationItem(
    val id: String,
    @SerializedName("rule_id") val ruleId: String?,
    @SerializedName("device_id") val deviceId: String?,
    @SerializedName("device_name") val deviceName: String?,
    val type: String?,
    val message: String?,
    val lat: Double?,
    val lng: Double?,
    val address: String?,
    val at: String?,
    val read: Boolean?
)
