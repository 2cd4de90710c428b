package com.renvonia.monitor

import com.google.gson.JsonParser

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

/** Pega un punto (lat,lng) a la calle vía OSRM nearest, con una caché que se vacía al pasar de
 * 500 entradas. Devuelve null si OSRM falla o el punto queda lejos de la calle. */
suspend fun MainViewModel.snapPointToRoad(lat: Double, lng: Double): Pair<Double, Double>? = withContext(Dispatchers.IO) {
    // Locale.US keeps the dot separator whatever the device locale; five decimals (about 1 m) lets
    // nearby points share an entry.
    val key = "%.5f,%.5f".format(Locale.US, lat, lng)
    // The key check also returns cached nulls, so far or failed points are not requested again.
    synchronized(roadSnapCache) { if (key in roadSnapCache) return@withContext roadSnapCache[key] }
    val res = try {
        val url = "${osrmBase()}/nearest/v1/driving/$lng,$lat?number=1"
        snapClient.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) return@use null
            val body = resp.body?.string() ?: return@use null
            val json = JsonParser.parseString(body).asJsonObject
            if (json.get("code")?.asString != "Ok") return@use null
            val wp = json.getAsJsonArray("waypoints")?.firstOrNull()?.asJsonObject ?: return@use null
            // [OSRM] Solo snap si está cerca (hasta 45m).
            if (wp.get("distance").asDouble > 45.0) return@use null
            wp.getAsJsonArray("location").let { a -> Pair(a[1].asDouble, a[0].asDouble) }
        }
    } catch (_: Throwable) { null }
    // The whole cache is cleared rather than trimmed, so it never holds more than 501 entries.
    synchronized(roadSnapCache) { if (roadSnapCache.size > 500) roadSnapCache.clear(); roadSnapCache[key] = res }
    res
}
