/*
 * Looks up a street address for a coordinate on the IO dispatcher, preferring MapTiler's Spanish
 * place name over the generic one. Found addresses are cached in geoCache under the caller's key.
 * On a failed lookup it returns an uncached five-decimal "lat, lng" string, so later calls try
 * again.
 */
package com.renvonia.monitor

import com.google.gson.JsonParser

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/** Dirección de una coordenada vía MapTiler. Guarda las direcciones encontradas en geoCache;
 * si no hay dirección devuelve la coordenada formateada. */
suspend fun MainViewModel.reverseGeocode(lat: Double, lng: Double, key: String): String = withContext(Dispatchers.IO) {
    val mapTilerKey = "YOUR_MAPTILER_KEY"
    // MapTiler takes longitude before latitude in the path, and limit=1 asks only for the best
    // match.
    val url = "https://api.maptiler.com/geocoding/$lng,$lat.json?key=$mapTilerKey&language=es&limit=1"
    val address = try {
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { resp ->
            val body = resp.body?.string() ?: return@use null
            val json = JsonParser.parseString(body).asJsonObject
            val feature = json.getAsJsonArray("features")?.firstOrNull()?.asJsonObject
            // takeUnless drops explicit JSON nulls, because calling asString on a JsonNull throws
            // instead of yielding null.
            feature?.get("place_name_es")?.takeUnless { it.isJsonNull }?.asString
                ?: feature?.get("place_name")?.takeUnless { it.isJsonNull }?.asString
        }
    } catch (_: Throwable) {
        null
    }
    if (address != null) {
        synchronized(geoCache) { geoCache[key] = address }
        address
    } else {
        "%.5f, %.5f".format(lat, lng)
    }
}
