package com.renvonia.monitor.data

import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Historial: funciones puras — sin Android, testeables en JVM.
 */

/** Posición efectiva de un punto: un "estacionado" real usa el ancla. */
fun anchoredRows(rows: List<TrackRow>): List<TrackRow> = rows.map {
    // Only an explicit parked=true with both anchor coordinates replaces the position. Null or
    // false parked, or a missing anchor, keeps the reported point.
    if (it.parked == true && it.anchorLat != null && it.anchorLng != null) {
        it.copy(lat = it.anchorLat, lng = it.anchorLng)
    } else {
        it
    }
}

/** Rango [from,to) del periodo, usando el timezone del celular. */
fun periodRange(period: Period, zone: ZoneId = ZoneId.systemDefault()): PeriodRange {
    val today = LocalDate.now(zone)
    val now = System.currentTimeMillis()
    fun dayStart(d: LocalDate): Long = d.atStartOfDay(zone).toInstant().toEpochMilli()
    return when (period) {
        Period.TODAY -> PeriodRange(dayStart(today), now)
        // YESTERDAY is a full half-open day ending at today's midnight. TODAY, WEEK and THIS_MONTH
        // end at the current instant instead.
        Period.YESTERDAY -> PeriodRange(dayStart(today.minusDays(1)), dayStart(today))
        // Seven calendar days including today, so today minus 6 days.
        Period.WEEK -> PeriodRange(dayStart(today.minusDays(6)), now)
        Period.THIS_MONTH -> PeriodRange(dayStart(today.withDayOfMonth(1)), now)
        Period.LAST_MONTH -> {
            val firstOfThis = today.withDayOfMonth(1)
            PeriodRange(dayStart(firstOfThis.minusMonths(1)), dayStart(firstOfThis))
        }
    }
}

private fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
    // 6371 is the mean Earth radius in km, so the result is in kilometres.
    return 6371.0 * 2 * atan2(sqrt(a), sqrt(1 - a))
}

/**
 * Viajes = movimiento continuo real. Un viaje se cierra por un hueco ≥ 5 min entre
 * posiciones, por ACC apagado (si hay señal ACC) o por una parada de 15 min con señal
 * ACC (5 min sin ella).
 */
fun buildTrips(rows: List<TrackRow>): List<Trip> {
    // Speed null becomes 0, so such a sample counts as stopped. Sorting matters because the gap
    // and stop checks assume ascending time.
    val pts = rows.mapNotNull { r ->
        val at = r.receivedAt ?: return@mapNotNull null
        if (r.approximate == true) return@mapNotNull null // approximate no cuenta para rutas
        if (r.lat == null || r.lng == null) return@mapNotNull null
        TrackSample(r.lat, r.lng, r.speed ?: 0.0, parseIso(at), r.acc)
    }.sortedBy { it.ms }
    if (pts.isEmpty()) return emptyList()
    // A single acc=true anywhere switches the whole series to ACC mode. That means a 15 min stop
    // threshold and closing on acc=false.
    val hasAccSignal = pts.any { it.acc == true } // hay telemetría digital de ACC
    val trips = mutableListOf<Trip>()
    var cur = mutableListOf<TrackSample>()
    var prevMs: Long? = null
    var stopStart: Long? = null

    fun closeTrip() {
        cur = closeTrip(cur, trips)
        stopStart = null
    }

    for (p in pts) {
        // Gap entre posiciones ≥ 5 min cierra el viaje.
        if (prevMs != null && p.ms - prevMs >= 300_000L && cur.isNotEmpty()) closeTrip()
        prevMs = p.ms
        if (p.speed > 0) {
            cur.add(p)
            stopStart = null
        } else if (cur.isNotEmpty()) {
            if (stopStart == null) stopStart = p.ms
            cur.add(p)
            val accOff = hasAccSignal && p.acc == false // ACC off = parada digital confiable
            val stopMs = if (hasAccSignal) 900_000L else 300_000L
            // With ACC, stops start at t and close at the first zero-speed sample at t+900 s or
            // later. Any moving sample resets stopStart.
            if (accOff || p.ms - stopStart!! >= stopMs) closeTrip()
        }
    }
    // Flushes the last open trip. closeTrip drops it if it is too short.
    closeTrip()
    return trips
}

/**
 * Colapsa ráfagas de deriva estacionaria: ≥3 muestras seguidas ~quietas (<60 m) de ≥90 s → una.
 */
private fun collapseStationaryDrift(list: List<TrackSample>): List<TrackSample> {
    if (list.size < 3) return list
    val out = mutableListOf<TrackSample>()
    var i = 0
    while (i < list.size) {
        val a = list[i]
        var j = i + 1
        // The run is measured against the first sample a, not the previous one. Slow drift
        // therefore ends the run after 60 m total.
        while (j < list.size && list[j].speed < 8 && haversineKm(a.lat, a.lng, list[j].lat, list[j].lng) * 1000 <= 60) j++
        val dwellMs = list[j - 1].ms - a.ms
        // For example, 4 samples within 60 m over 120 s keep only the first. 3 samples over 60 s
        // are all kept.
        if (j - i >= 3 && dwellMs >= 90_000) {
            out.add(a) // ráfaga quieta: 1 muestra
        } else {
            for (k in i until j) out.add(list[k])
        }
        i = j
    }
    return out
}

/** Cierra un viaje si tiene ≥2 puntos y una distancia real ≥ 0,15 km. */
private fun closeTrip(points: List<TrackSample>, trips: MutableList<Trip>): MutableList<TrackSample> {
    // Every path returns a fresh empty list, which the caller uses as its new current trip.
    if (points.size < 2) return mutableListOf()
    val kept = collapseStationaryDrift(points)
    if (kept.size < 2) return mutableListOf()
    var km = 0.0
    for (i in 1 until kept.size) km += haversineKm(kept[i - 1].lat, kept[i - 1].lng, kept[i].lat, kept[i].lng)
    // Distance is summed after collapsing drift, so jitter while stopped does not count toward the
    // 0.15 km minimum.
    if (km < 0.15) return mutableListOf()
    val first = kept.first()
    val last = kept.last()
    trips.add(Trip(first.ms, last.ms, first.lat, first.lng, last.lat, last.lng, km, kept.map { TrackPt(it.lat, it.lng, it.ms, it.speed) }))
    return mutableListOf()
}

private const val ALERT_DUP_WINDOW_MS = 3 * 60 * 1000L
private val ALERT_DUP_KINDS = mapOf(
    "ignition_on" to "ign-on",
    "ignition_off" to "ign-off",
    "trip_start" to "trip-start",
    "parking" to "parking",
)

/**
 * Quita alertas de tipo ignition/parking/trip que los eventos derivados YA contienen
 * con el mismo kind dentro de ±3 min. Los demás tipos de alerta se preservan completos.
 */
fun dropDuplicateAlerts(alerts: List<HistoryEvent>, derived: List<HistoryEvent>): List<HistoryEvent> =
    alerts.filter { a ->
        val sameKind = ALERT_DUP_KINDS[a.kind] ?: return@filter true // kind no-noisy: preservar
        // The window is inclusive. An "ignition_on" alert at t is dropped if an "ign-on" event
        // lies within t±180000 ms.
        derived.none { d -> d.kind == sameKind && Math.abs(d.ms - a.ms) <= ALERT_DUP_WINDOW_MS }
    }

/**
 * Quita el nombre del vehículo del texto de evento
 * ("Camión 12: Salida de la geo-cerca ..." -> "Salida de la geo-cerca ..."): se quita SOLO si
 * empieza con el nombre (case-insensitive), se quitan los separadores iniciales (:, , -, espacio)
 * y se pone en mayúscula la primera letra del mensaje resultante. Si el mensaje NO empieza con
 * el nombre, o no queda nada tras quitarlo, se devuelve sin tocar.
 */
fun eventTextWithoutVehicle(message: String?, vehicleName: String?): String {
    val text = (message ?: "").trim()
    val name = (vehicleName ?: "").trim()
    if (name.isEmpty() || !text.startsWith(name, ignoreCase = true)) return text
    val rest = text.substring(name.length).trimStart(':', ',', '-', ' ')
    // If only separators follow the name, the original text is returned.
    return if (rest.isEmpty()) text else rest.substring(0, 1).uppercase() + rest.substring(1)
}

/**
 * Eventos de encendido/apagado derivados de cambios consecutivos de acc en los tracks.
 * kind: 'ign-on'/'ign-off' para pintar verde/rojo.
 */
fun ignitionEvents(rows: List<TrackRow>): List<HistoryEvent> {
    val out = mutableListOf<HistoryEvent>()
    var prev: Boolean? = null
    for (r in rows) {
        val at = r.receivedAt ?: continue
        val ms = parseIso(at)
        // Rows with null acc leave prev unchanged, so off, null, on still yields an "on" event.
        val accNow = r.acc ?: continue // acc null: sin señal digital, no deducir
        // The first known acc value has nothing to compare against and produces no event.
        if (prev != null && accNow != prev) {
            out.add(
                HistoryEvent(
                    ms = ms,
                    message = if (accNow) "Vehiculo Encendido" else "Vehiculo Apagado",
                    kind = if (accNow) "ign-on" else "ign-off",
                    lat = r.lat, lng = r.lng,
                ),
            )
        }
        prev = accNow
    }
    return out
}
