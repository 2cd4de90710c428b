package com.renvonia.monitor.data

/**
 * Estado en vivo de un dispositivo.
 */
data class Vehicle(
    val device: Device,
    var lat: Double? = null,
    var lng: Double? = null,
    var speed: Double = 0.0,
    var acc: Boolean = false,
    var receivedAtMs: Long = 0, // marca de llegada del último dato GPS (clock local)
    var movingSinceMs: Long? = null, // inicio del movimiento actual
    var stoppedSinceMs: Long? = null, // inicio de la detención actual
    var heading: Double = 0.0, // último curso conocido (grados)
    var snapLat: Double? = null, // posición proyectada a la vía; cae al GPS crudo si es null
    var snapLng: Double? = null,
) {
    /**
     * Missing imei yields an empty string and missing name yields "GPS", so callers never see
     * null.
     */
    val id: String get() = device.id
    val imei: String get() = device.imei ?: ""
    val name: String get() = device.name ?: "GPS"
    /** Posición a pintar en el mapa/marcador: la proyectada a la vía si existe, si no el GPS crudo. */
    val displayLat: Double? get() = snapLat ?: lat
    val displayLng: Double? get() = snapLng ?: lng

    /**
     * Último contacto del equipo: el más reciente entre [receivedAtMs] y
     * la fecha lastCommAt del dispositivo.
     */
    val lastCommMs: Long
        get() {
            // A missing or unparseable lastCommAt counts as 0, so receivedAtMs alone decides. If
            // both are 0, the result is 0, which vehicleState reports as offline.
            val fromDevice = device.lastCommAt?.let { parseIso(it) } ?: 0L
            return maxOf(receivedAtMs, fromDevice)
        }
}
