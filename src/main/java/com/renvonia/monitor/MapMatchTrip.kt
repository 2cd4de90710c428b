package com.renvonia.monitor

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.renvonia.monitor.data.TrackPt

import java.util.concurrent.TimeUnit

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/** [OSRM Map Matching] Pega el track a las calles con su timing. Usa solo los puntos en
 * movimiento (velocidad >= 8) si hay al menos dos, muestrea hasta 200 puntos y poda las
 * espuelas con `podarEspuelas`. Devuelve null si OSRM falla o no hay coincidencia. */
suspend fun MainViewModel.mapMatchTrip(points: List<TrackPt>): List<Pair<Double, Double>>? {
    if (points.size < 2) return null
    return withContext(Dispatchers.IO) {
        try {
            // A match needs at least two coordinates, so all points are used when fewer than two
            // are moving.
            val src = points.filter { it.speed >= 8.0 }.takeIf { it.size >= 2 } ?: points
            val sub = if (src.size > 200) {
                (0 until 200).map { i -> src[(i * (src.size - 1) / 199.0).roundToInt()] }
            } else src
            val coordParam = sub.joinToString(";") { p -> "${p.lng},${p.lat}" }
            // There is one 35 m radius per coordinate, so both lists stay the same length.
            val radParam = sub.joinToString(";") { "35" }
            // [OSRM] timestamps en segundos, estrictamente crecientes.
            var last = Long.MIN_VALUE
            val tsParam = sub.joinToString(";") { p ->
                var s = p.ms / 1000
                // Fixes that fall in the same second get bumped; for example, 1000, 1000, 1000
                // becomes 1000, 1001, 1002.
                if (s <= last) s = last + 1
                last = s
                s.toString()
            }
            val url = "${osrmBase()}/match/v1/driving/$coordParam?geometries=geojson&overview=full" +
                    "&radiuses=$radParam&timestamps=$tsParam"
            val resp = OkHttpClient.Builder().callTimeout(6, TimeUnit.SECONDS).build()
                .newCall(Request.Builder().url(url).build()).execute()
            resp.use {
                if (!it.isSuccessful) return@use null
                val body = it.body?.string() ?: return@use null
                val json = JsonParser.parseString(body).asJsonObject
                if (json.get("code")?.asString != "Ok") return@use null
                val matchings = json.getAsJsonArray("matchings") ?: return@use null
                val pts = mutableListOf<JsonElement>()
                // The geometries of all matchings are joined in order into one line.
                for (m in matchings) pts += m.asJsonObject.getAsJsonObject("geometry")
                    ?.getAsJsonArray("coordinates")?.toList().orEmpty()
                if (pts.size < 2) return@use null
                // GeoJSON gives [lng, lat], so the pair is swapped to (lat, lng).
                val coords = pts.map { c -> c.asJsonArray.let { ja -> Pair(ja[1].asDouble, ja[0].asDouble) } }
                // Pruning gets the original points, not the filtered sample.
                podarEspuelas(coords, points)
            }
        } catch (_: Throwable) { null }
    }
}
