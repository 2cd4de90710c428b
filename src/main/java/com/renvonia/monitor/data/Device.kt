/*
 * Holds a tracked device's record as parsed by Gson from JSON, with @SerializedName mapping the
 * snake_case keys onto camelCase Kotlin properties.
 */
package com.renvonia.monitor.data

import com.google.gson.annotations.SerializedName

/**
 * Only id is non-nullable, so every other field may be missing from a payload and must be
 * null-checked by callers. The last five fields default to null so Kotlin code can build a Device
 * without passing them.
 */
data class Device(
    val id: String,
    val imei: String?,
    val name: String?,
    @SerializedName("client_name") val clientName: String?,
    val model: String?,
    val sim: String?,
    val plate: String?,
    @SerializedName("group_id") val groupId: String?,
    @SerializedName("clone_of") val cloneOf: String?,
    val odometer: Double?,
    @SerializedName("engine_hours") val engineHours: Double?,
    @SerializedName("output_cutoff_state") val outputCutoffState: String?,
    @SerializedName("output_custom_name") val outputCustomName: String?,
    @SerializedName("photo_url") val photoUrl: String?,
    @SerializedName("last_comm_at") val lastCommAt: String?,
    val settings: Map<String, Any>?,
    val hidden: Boolean?,
    @SerializedName("fuel_consumption_gal_per_100km") val fuelConsumptionGalPer100km: Double? = null,
    @SerializedName("insurance_policy") val insurancePolicy: String? = null,
    @SerializedName("insurance_valid_until") val insuranceValidUntil: String? = null,
    @SerializedName("license_number") val licenseNumber: String? = null,
    @SerializedName("license_valid_until") val licenseValidUntil: String? = null
)
