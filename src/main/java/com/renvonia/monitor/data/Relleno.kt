package com.renvonia.monitor.data

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

// Donde el rastro real se aparta de la línea fija, se intercalan en la línea los
// puntos reales de ese tramo, entrando y saliendo por donde el rastro vuelve a
// quedar pegado a la línea. Si no se puede enlazar, se devuelve null.

private const val LEJOS_M = 80.0   // un punto a más de esto de la línea cuenta como apartado
private const val RACHA_M = 150.0  // recorrido mínimo de una racha para declarar desvío
private const val PEGADO_M = 85.0  // distancia a la línea para "volvió a estar encima"

fun rellenarConRastro(
    linea: List<Pair<Double, Double>>,
    points: List<TrackPt>
): List<Pair<Double, Double>>? {
    if (linea.size < 2) return linea
    if (points.isEmpty()) return linea
    // Solo puntos en movimiento (≥8): parados, la posición deriva.
    val fast = points.filter { it.speed >= 8.0 }
    // Coordenadas de los puntos en movimiento.
    val pts = fast.map { it.lat to it.lng }
    // Fewer than three moving points cannot form a run, so the line is returned unchanged.
    if (pts.size < 3) return linea
    val lejos = pts.map { dLinea(linea, it) > LEJOS_M }

    // Racha = puntos consecutivos lejos de la línea cuyo recorrido acumulado
    // (incluido el paso hacia el punto siguiente) alcanza RACHA_M.
    val rachas = mutableListOf<Pair<Int, Int>>()
    var i = 0
    while (i < pts.size) {
        if (!lejos[i]) { i++; continue }
        var j = i
        while (j + 1 < pts.size && lejos[j + 1]) j++
        var caminado = 0.0
        // Counts the step in from the point before the run and the step out to the point after. A
        // single far point between two near ones qualifies if those two steps add up to 150 m.
        for (k in max(1, i)..min(pts.size - 1, j + 1)) caminado += havM(pts[k - 1], pts[k])
        if (caminado >= RACHA_M) rachas.add(i to j)
        i = j + 1
    }
    if (rachas.isEmpty()) return linea

    val out = mutableListOf<Pair<Double, Double>>()
    var cursor = 0 // índice de la línea hasta donde ya se emitió
    for ((ri, rj) in rachas) {
        val antes = if (ri > 0) pts[ri - 1] else null
        val despues = if (rj < pts.size - 1) pts[rj + 1] else null
        // Entrada y salida: tramos de la línea donde el rastro vuelve a quedar pegado.
        val a = if (antes != null) junto(linea, antes, cursor) else 0
        // The point before the run has no line segment within PEGADO_M after the cursor. The whole
        // fill gives up with null instead of a partial line.
        if (a < 0) return null
        // The exit search starts at the entry segment, so b is never before a.
        val b = if (despues != null) junto(linea, despues, a) else linea.size - 1
        if (b < 0) return null
        // Se sale de la línea por la proyección del punto previo a la racha.
        if (antes != null) {
            while (cursor < a) out.add(linea[cursor++])
            out.add(pie(linea, antes, a))
            out.add(antes)
        } else {
            out.add(linea[0]) // la racha empieza al inicio: se parte del origen de la línea
        }
        // Los puntos de la racha, tal cual.
        for (k in ri..rj) out.add(pts[k])
        if (despues != null) {
            out.add(despues)
            out.add(pie(linea, despues, b)) // se vuelve a la línea por la proyección
            // Line vertices between a and b are replaced by the run. Emission resumes at vertex b,
            // and the next run's entry search starts at segment b.
            cursor = b
        } else {
            out.add(linea[linea.size - 1])
            // Makes the trailing copy emit nothing, since the last line vertex was already added.
            cursor = linea.size
        }
    }
    while (cursor < linea.size) out.add(linea[cursor++])
    return if (out.size < 2) null else out
}

/** Distancia mínima del punto a cualquier tramo de la línea (m). */
private fun dLinea(linea: List<Pair<Double, Double>>, p: Pair<Double, Double>): Double {
    var mejor = Double.MAX_VALUE
    for (k in 1 until linea.size) {
        val d = distSegM(p, linea[k - 1], linea[k])
        if (d < mejor) mejor = d
    }
    return mejor
}

/**
 * Índice del tramo de la línea, desde el tramo [desde], donde el punto vuelve a estar
 * pegado: el PRIMER tramo a ≤PEGADO_M; luego avanza mientras el tramo siguiente
 * quede más cerca. -1 si ninguno queda pegado.
 */
private fun junto(linea: List<Pair<Double, Double>>, punto: Pair<Double, Double>, desde: Int): Int {
    var mejor = -1
    for (k in max(1, desde) until linea.size) {
        if (distSegM(punto, linea[k - 1], linea[k]) <= PEGADO_M) { mejor = k; break }
    }
    if (mejor < 0) return -1
    while (mejor + 1 < linea.size &&
        distSegM(punto, linea[mejor], linea[mejor + 1]) < distSegM(punto, linea[mejor - 1], linea[mejor])) {
        mejor++
    }
    return mejor
}

/** Proyección del punto sobre el tramo k de la línea. */
private fun pie(linea: List<Pair<Double, Double>>, p: Pair<Double, Double>, k: Int): Pair<Double, Double> {
    val a = linea[k - 1]
    val b = linea[k]
    val cosLat = cos(rad(p.first))
    // Local flat metres with p as origin: 110540 m per degree of latitude, and 111320·cos(lat) per
    // degree of longitude. At latitude 60°, 0.001° of longitude is about 55.7 m.
    val ax = (a.second - p.second) * 111320.0 * cosLat
    val ay = (a.first - p.first) * 110540.0
    val bx = (b.second - p.second) * 111320.0 * cosLat
    val by = (b.first - p.first) * 110540.0
    val dx = bx - ax
    val dy = by - ay
    val len2 = dx * dx + dy * dy
    // t is clamped to [0, 1] so the foot stays on the segment. A zero-length segment yields its
    // start.
    val t = if (len2 > 0.0) max(0.0, min(1.0, -(ax * dx + ay * dy) / len2)) else 0.0
    return (a.first + t * (b.first - a.first)) to (a.second + t * (b.second - a.second))
}

private fun rad(d: Double) = d * PI / 180.0

private fun havM(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
    val dLat = rad(b.first - a.first)
    val dLng = rad(b.second - a.second)
    val h = sin(dLat / 2) * sin(dLat / 2) +
        cos(rad(a.first)) * cos(rad(b.first)) * sin(dLng / 2) * sin(dLng / 2)
    // Haversine distance on a sphere of radius 6371000 m.
    return 2 * 6371000.0 * asin(sqrt(h))
}

/** Distancia punto→segmento en metros (proyección plana local). */
private fun distSegM(p: Pair<Double, Double>, a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
    val cosLat = cos(rad(p.first))
    val mx = 111320.0 * cosLat
    val my = 110540.0
    val ax = (a.second - p.second) * mx
    val ay = (a.first - p.first) * my
    val bx = (b.second - p.second) * mx
    val by = (b.first - p.first) * my
    val dx = bx - ax
    val dy = by - ay
    val len2 = dx * dx + dy * dy
    val t = if (len2 > 0.0) max(0.0, min(1.0, -(ax * dx + ay * dy) / len2)) else 0.0
    val cx = ax + t * dx
    val cy = ay + t * dy
    return sqrt(cx * cx + cy * cy)
}
