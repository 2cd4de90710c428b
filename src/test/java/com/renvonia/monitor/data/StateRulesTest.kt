/*
 * Table-style checks of vehicleState and durationShort against a fixed clock. The state helper
 * builds a Device and Vehicle whose GPS fix, stop start and last communication are given in
 * minutes before now, then compares the state's key and label. Settings maps change thresholds
 * such as connTimeoutMin, parkMaxSpeed and parkIgnition.
 */
package com.renvonia.monitor.data

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

/** vehicleState and durationShort (VehicleState.kt; Compose's Color is plain JVM code). */
class StateRulesTest {
    private val now = 1_780_000_000_000L
    /**
     * Minutes to a past epoch time: ago(6.5) is now minus 390 000 ms.
     */
    private fun ago(min: Double) = now - (min * 60_000).toLong()

    private fun state(
        gpsMin: Double? = 1.0, speed: Double = 0.0, acc: Boolean = false, stoppedMin: Double? = null,
        commMin: Double? = null, settings: Map<String, Any> = emptyMap(),
    ): String {
        val lastComm = commMin?.let { Instant.ofEpochMilli(ago(it)).toString() }
        val device = Device("1", "i", "v", null, null, null, null, null, null, null, null, null, null, null, lastComm, settings, null)
        // A null gpsMin gives a fix at epoch 0, far older than any timeout.
        val v = Vehicle(device, 0.0, 0.0, speed, acc, gpsMin?.let(::ago) ?: 0L, stoppedSinceMs = stoppedMin?.let(::ago))
        return vehicleState(v, now).let { "${it.key} ${it.label}" }
    }

    @Test
    fun statesFromContactGpsSpeedIgnitionAndStopTime() {
        assertEquals("OFFLINE Fuera de línea", state(gpsMin = null))
        // The fix is exactly connTimeoutMin old and already counts as offline.
        assertEquals("OFFLINE Fuera de línea", state(gpsMin = 5.0, settings = mapOf("connTimeoutMin" to "5")))
        assertEquals("NOGPS No GPS", state(gpsMin = 10.0, commMin = 1.0))
        assertEquals("DETENIDO Detenido · menos de 1 min", state(gpsMin = 15.0, commMin = 1.0, settings = mapOf("connTimeoutMin" to 20)))
        assertEquals("MOVING En movimiento", state(speed = 12.0))
        assertEquals("DETENIDO Detenido · menos de 1 min", state(speed = 12.0, settings = mapOf("parkMaxSpeed" to 15)))
        assertEquals("RALENTI Ralentí · 20 min", state(acc = true, stoppedMin = 20.0))
        // 6.5 minutes shows as 6 min. With ignition on, this short stop is DETENIDO, while 20
        // minutes gives RALENTI.
        assertEquals("DETENIDO Detenido · 6 min", state(acc = true, stoppedMin = 6.5))
        assertEquals("ESTACIONADO Estacionado · 20 min", state(acc = true, stoppedMin = 20.0, settings = mapOf("parkIgnition" to false)))
        assertEquals("ESTACIONADO Estacionado · 3 h 0 min", state(stoppedMin = 180.0))
        assertEquals("DETENIDO Detenido · 10 min", state(stoppedMin = 10.0))
        // 1500 minutes is 25 h, shown as 1 d 1 h.
        assertEquals("1 d 1 h", durationShort(1500 * 60_000L))
    }
}
