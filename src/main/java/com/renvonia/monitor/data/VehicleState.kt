package com.renvonia.monitor.data

import androidx.compose.ui.graphics.Color
import java.time.Instant

/**
 * The label already carries the stop duration. Several states share one color.
 */
data class VehicleState(val key: StateKey, val label: String, val color: Color)

private val GREEN = Color(0xFF35B558)
private val AMBER = Color(0xFFEFB016)
private val BLUE = Color(0xFF2295DF)
private val ORANGE = Color(0xFFF2933B)

/** Parsea una fecha ISO-8601 a epoch-ms; 0 si no es válida. */
fun parseIso(value: String): Long = try {
    Instant.parse(value).toEpochMilli()
} catch (_: Throwable) {
    0L
}

/**
 * Clasifica el vehículo en un estado de negocio.
 * La CONEXIÓN se evalúa con [Vehicle.lastCommMs]; luego la vigencia del dato GPS,
 * la velocidad y la ignición.
 */
fun vehicleState(v: Vehicle, nowMs: Long = System.currentTimeMillis()): VehicleState {
    val s = v.device.settings ?: emptyMap()
    val gapMs = 10 * 60_000L // mínimo para considerar vigente el dato GPS
    // Fuera de línea: sin contacto con el servidor por más de X minutos (X del ajuste).
    val connMs = numSetting(s, "connTimeoutMin", 10.0).coerceAtLeast(1.0).let { (it * 60_000L).toLong() }
    val lastComm = v.lastCommMs
    // A value of 0 means the device was never heard from. Exactly connMs elapsed already counts as
    // offline.
    if (lastComm == 0L || nowMs - lastComm >= connMs) {
        return VehicleState(StateKey.OFFLINE, "Fuera de línea", ORANGE)
    }
    // Sin GPS nuevo reciente.
    val staleMs = maxOf(connMs, gapMs)
    if (v.receivedAtMs == 0L || nowMs - v.receivedAtMs >= staleMs) {
        return VehicleState(StateKey.NOGPS, "No GPS", BLUE)
    }
    // Con comunicación reciente, por MOVIMIENTO (velocidad) e IGNICIÓN.
    val parkMs = numSetting(s, "parkMinutes", 15.0).coerceAtLeast(1.0).let { (it * 60_000L).toLong() }
    val idleMs = numSetting(s, "idleMinutes", 15.0).coerceAtLeast(1.0).let { (it * 60_000L).toLong() }
    val parkMaxSpeed = numSetting(s, "parkMaxSpeed", 0.0).coerceAtLeast(0.0)
    // Only an explicit false disables ignition. A missing or non-boolean value keeps it.
    val ignitionOff = (s["parkIgnition"] as? Boolean) == false // la ignición no cuenta para ralentí/detenido
    // Speed must be strictly above the limit. With the default of 0, any positive speed counts as
    // moving.
    if (v.speed > parkMaxSpeed) return VehicleState(StateKey.MOVING, "En movimiento", GREEN)
    // Without stoppedSinceMs the stop lasts 0 ms and is never idle or parked.
    val stopFor = (v.stoppedSinceMs?.let { nowMs - it }) ?: 0L
    return when {
        v.acc && !ignitionOff && stopFor >= idleMs -> VehicleState(StateKey.RALENTI, "Ralentí · ${durationShort(stopFor)}", AMBER)
        v.acc && !ignitionOff -> VehicleState(StateKey.DETENIDO, "Detenido · ${durationShort(stopFor)}", GREEN)
        stopFor >= parkMs -> VehicleState(StateKey.ESTACIONADO, "Estacionado · ${durationShort(stopFor)}", BLUE)
        else -> VehicleState(StateKey.DETENIDO, "Detenido · ${durationShort(stopFor)}", GREEN)
    }
}

private fun numSetting(s: Map<String, Any?>, key: String, default: Double): Double {
    val raw = s[key]
    return when (raw) {
        is Number -> raw.toDouble()
        is String -> raw.toDoubleOrNull() ?: default
        else -> default
    }
}

/** Duración compacta para la etiqueta de estado. */
fun durationShort(ms: Long): String {
    // Values are truncated to whole units. For example, 90 min gives "1 h 30 min" and 1500 min
    // gives "1 d 1 h".
    val mins = ms / 60_000
    return when {
        mins < 1 -> "menos de 1 min"
        mins < 60 -> "$mins min"
        mins < 1440 -> {
            val h = mins / 60
            val m = mins % 60
            "$h h $m min"
        }
        else -> {
            val d = mins / 1440
            val h = (mins % 1440) / 60
            "$d d $h h"
        }
    }
}
