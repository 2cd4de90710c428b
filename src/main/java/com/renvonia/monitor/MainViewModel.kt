package com.renvonia.monitor

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.renvonia.monitor.data.ApiFactory
import com.renvonia.monitor.data.DeviceGroup
import com.renvonia.monitor.data.Device
import com.renvonia.monitor.data.GeoLink
import com.renvonia.monitor.data.LionApi
import com.renvonia.monitor.data.LiveSocket
import com.renvonia.monitor.data.LoginRequest
import com.renvonia.monitor.data.MaintenanceTask
import com.renvonia.monitor.data.NotificationItem
import com.renvonia.monitor.data.Period
import com.renvonia.monitor.data.Session
import com.renvonia.monitor.data.StateKey
import com.renvonia.monitor.data.TrackPt
import com.renvonia.monitor.data.TrackRow
import com.renvonia.monitor.data.TripTrace
import com.renvonia.monitor.data.Vehicle
import com.renvonia.monitor.data.anchoredRows
import com.renvonia.monitor.data.buildTrips
import com.renvonia.monitor.data.parseIso
import com.renvonia.monitor.data.periodRange
import com.renvonia.monitor.data.rellenarConRastro
import com.renvonia.monitor.data.vehicleState
import com.renvonia.monitor.push.PushTokens
import com.renvonia.monitor.mapMatchTrip as mapMatchTripOsrm
import java.net.ConnectException
import java.net.URI
import java.net.URLEncoder
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import retrofit2.HttpException

class MainViewModel(app: Application) : AndroidViewModel(app) {

    val session = Session(app)
    /**
     * Rebuilt in login once the server URL changes, because the client is built from the session's
     * current base URL.
     */
    private var api: LionApi = ApiFactory.create(session)
    private val gson = Gson()
    private var socket: LiveSocket? = null

    var loggedIn by mutableStateOf(session.loggedIn); private set
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null)

    val vehicles = mutableStateListOf<Vehicle>()
    val groups = mutableStateListOf<DeviceGroup>()
    val notifications = mutableStateListOf<NotificationItem>()
    var unread by mutableIntStateOf(0)

    // Contador que avanza con cada actualización en vivo de los vehículos.
    var liveTick by mutableIntStateOf(0)

    private class TraceCache(val at: Long, val traces: List<TripTrace>)

    private var lastResumeRefreshMs = 0L

    init {
        // Properties declared below this block are initialized after it runs, so anything
        // startSession reaches synchronously must not depend on them.
        if (loggedIn) startSession()
    }

    // Posiciones ya encajadas a la carretera y cliente HTTP corto para OSRM.
    internal val roadSnapCache = HashMap<String, Pair<Double, Double>?>()
    internal val snapClient = OkHttpClient.Builder().callTimeout(3, TimeUnit.SECONDS).build()

    fun login(server: String, username: String, password: String) {
        viewModelScope.launch {
            loading = true
            error = null
            try {
                session.baseUrl = server
                api = ApiFactory.create(session)
                val res = api.login(LoginRequest(username.trim(), password))
                // The session is filled in before loggedIn is set and startSession runs, so the
                // socket and the API calls already carry the new token.
                session.token = res.token
                session.userName = res.user.name ?: res.user.username
                session.userClient = res.user.client
                session.userRole = res.user.role
                loggedIn = true
                PushTokens.register(getApplication())
                startSession()
            } catch (e: Exception) {
                error = friendly(e)
            } finally {
                loading = false
            }
        }
    }

    fun logout() {
        PushTokens.unregister(getApplication())
        socket?.close()
        socket = null
        session.clear()
        loggedIn = false
        vehicles.clear()
        groups.clear()
        notifications.clear()
        unread = 0
        // Cached history and matched routes belong to the previous user, so they are dropped with
        // the session.
        synchronized(trackLocks) { trackCache.clear() }
        synchronized(matchMemo) { matchMemo.clear() }
        // Reset so that the next login prefetches today's history again.
        historyPrefetched = false
    }

    private var historyPrefetched = false

    private fun startSession() {
        lastResumeRefreshMs = System.currentTimeMillis()
        viewModelScope.launch { refreshAll() }
        // The previous socket is closed first, so only one live feed writes into the vehicle list.
        socket?.close()
        socket = LiveSocket(
            session,
            ::applyPosition,
            ::applyNotification
        )
        socket?.connect()
    }

    /**
     * Se llama al volver a la app. Reinicia la sesión: reconecta y recarga
     * datos, como mucho una vez cada 10 s.
     */
    fun onAppResumed() {
        if (!loggedIn) return
        // lastResumeRefreshMs is stamped in startSession, so a login or resume within the last 10 s
        // blocks another restart.
        if (System.currentTimeMillis() - lastResumeRefreshMs < 10_000) return
        startSession()
    }

    suspend fun refreshAll() {
        loading = true; error = null
        try {
            // A null hidden flag counts as visible; only an explicit true hides the device.
            val devices = api.devices().filter { it.hidden != true }
            val positions = api.positions()
            // Groups and notifications are optional: their failures leave empty data, while a
            // failure of devices or positions aborts the whole refresh.
            val groupsList = runCatching { api.deviceGroups() }.getOrElse { emptyList() }
            val notifs = runCatching { api.notifications() }.getOrNull()

            // If several positions share an imei, the last one in the response wins.
            val posByImei = positions.associateBy { it.imei }
            vehicles.clear()
            for (d in devices) {
                val v = Vehicle(d)
                posByImei[d.imei]?.let { p ->
                    v.lat = p.lat; v.lng = p.lng
                    v.speed = p.speed ?: 0.0
                    v.acc = p.acc == true
                    v.receivedAtMs = p.receivedAt?.let(::parseIso) ?: 0L
                    // En reposo se ancla al momento en que paró según el servidor
                    // (lastMovedAt) o, si no lo hay, a la última recepción.
                    if (v.speed > 0.0) {
                        v.movingSinceMs = v.receivedAtMs
                    } else {
                        // A zero or unparseable lastMovedAt is treated as missing, so the anchor
                        // falls back to receivedAtMs.
                        val anchored = p.lastMovedAt?.let(::parseIso)?.takeIf { it > 0L }
                        v.stoppedSinceMs = anchored ?: v.receivedAtMs
                    }
                    snapVehicleToRoad(v)
                }
                vehicles.add(v)
            }

            groups.clear(); groups.addAll(groupsList)
            notifications.clear()
            notifs?.let {
                notifications.addAll(it.rows)
                unread = it.unread
            }
            // Pre-cargar el historial de hoy de cada vehículo en segundo plano.
            prefetchHistory()
        } catch (e: Exception) {
            // A 401 here means the stored token is no longer accepted, so the session is ended
            // instead of showing a generic error.
            if (e is HttpException && e.code() == 401) {
                logout()
                error = "Tu sesión expiró. Inicia sesión de nuevo."
            } else {
                error = friendly(e)
            }
        } finally {
            loading = false
        }
    }

    /** Base del servicio OSRM, derivada de la URL del backend. */
    internal fun osrmBase(): String {
        val u = URI(session.baseUrl)
        // Over https, OSRM is reached through the /osrm path on the same host; otherwise it is
        // reached on port 5000 with the same scheme.
        return if (u.scheme == "https") "https://${u.host}/osrm"
        else "${u.scheme}://${u.host}:5000"
    }

    /**
     * Calcula en segundo plano la posición pegada a la carretera (OSRM) del
     * vehículo en movimiento.
     */
    private fun snapVehicleToRoad(v: Vehicle) {
        val lat = v.lat ?: return
        val lng = v.lng ?: return
        // La posición encajada era del punto anterior; parado, no hay otra.
        v.snapLat = null
        v.snapLng = null
        if (v.speed <= 0.0) return
        val freshMs = v.receivedAtMs  // solo si sigue siendo nuestro punto

        viewModelScope.launch {
            val snapped = snapPointToRoad(lat, lng)
            // A newer ping may have arrived while the request ran; a snap is applied only if
            // receivedAtMs is still the value captured before the call.
            if (snapped != null && v.receivedAtMs == freshMs) {
                v.snapLat = snapped.first
                v.snapLng = snapped.second
                liveTick++
            }
        }
    }

    // Rumbo inicial en grados (0–360) de un punto a otro.
    private fun bearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val y = sin(Math.toRadians(lon2 - lon1)) * cos(Math.toRadians(lat2))
        val x = cos(Math.toRadians(lat1)) * sin(Math.toRadians(lat2)) -
                sin(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * cos(Math.toRadians(lon2 - lon1))
        // atan2 returns -180..180; adding 360 and taking the remainder maps it to 0..360, for
        // example -90 becomes 270.
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    private fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
        // Haversine distance on a sphere of mean Earth radius 6 371 000 m.
        return r * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    private fun applyPosition(msg: JsonObject) {
        val imei = msg.get("imei")?.asString ?: return
        // Momento de recepción (la misma base que usa la carga inicial vía
        // receivedAt); si no viene, ahora.
        val received = msg.get("receivedAt")?.takeIf { !it.isJsonNull }?.asString
            ?.let(::parseIso) ?: System.currentTimeMillis()
        // Every vehicle sharing this imei gets the update; liveTick still advances when none
        // matches.
        vehicles.filter { it.imei == imei }.forEach { v ->
            val wasMoving = v.speed > 0.0
            val oldLat = v.lat; val oldLng = v.lng
            v.lat = msg.get("lat")?.takeIf { !it.isJsonNull }?.asDouble
            v.lng = msg.get("lng")?.takeIf { !it.isJsonNull }?.asDouble
            v.speed = msg.get("speed")?.takeIf { !it.isJsonNull }?.asDouble ?: 0.0
            v.acc = msg.get("acc")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
            v.receivedAtMs = received
            // Se marca el inicio del movimiento o de la parada actual.
            if (v.speed > 0.0) {
                // Solo fijar el inicio si no estaba ya en movimiento; si ya se
                // movía, se conserva.
                if (!wasMoving || v.movingSinceMs == null) v.movingSinceMs = v.receivedAtMs
                v.stoppedSinceMs = null
                // Rumbo solo si se ha movido al menos 8 m entre pings; si no, se
                // conserva el último.
                val nLat = v.lat; val nLng = v.lng
                // Below 8 m apart the bearing would mostly follow GPS jitter, so the last heading
                // is kept.
                if (oldLat != null && oldLng != null && nLat != null && nLng != null &&
                    distanceMeters(oldLat, oldLng, nLat, nLng) >= 8.0) {
                    v.heading = bearing(oldLat, oldLng, nLat, nLng)
                }
            } else {
                if (wasMoving || v.stoppedSinceMs == null) v.stoppedSinceMs = v.receivedAtMs
                v.movingSinceMs = null
            }
            // Re-encajar el nuevo punto a la carretera.
            snapVehicleToRoad(v)
        }
        liveTick++
    }

    private fun applyNotification(json: JsonObject) {
        val notif = runCatching { gson.fromJson(json, NotificationItem::class.java) }.getOrNull() ?: return
        // Newest first; past 200 entries the oldest, at the end, is dropped.
        notifications.add(0, notif)
        if (notifications.size > 200) notifications.removeAt(notifications.size - 1)
        // unread counts every incoming notification, including ones later trimmed from the list.
        unread += 1
    }

    fun markAllRead() {
        // Marca todas como leídas y las reemplaza de una vez.
        if (notifications.isNotEmpty()) {
            // Items are replaced with copies rather than changed in place, because the state list
            // notifies observers of element replacement, not of field changes inside an item.
            val updated = notifications.map { n ->
                if (n.read != true) n.copy(read = true) else n
            }
            notifications.clear()
            notifications.addAll(updated)
        }
        unread = 0
        // The server call is fire-and-forget; if it fails, the local state stays marked as read.
        viewModelScope.launch { runCatching { api.markAllRead() } }
    }

    private fun applyDeviceUpdate(update: Device) {
        val idx = vehicles.indexOfFirst { it.id == update.id }
        if (idx >= 0) {
            val old = vehicles[idx]
            // The element is replaced rather than mutated so the state list emits a change.
            vehicles[idx] = old.copy(device = update)
            liveTick++
        }
    }

    /** Corta (on=true) o restablece (on=false) la salida. Luego sigue el estado. */
    fun cutoff(vehicleId: String, on: Boolean, onDone: (state: String?) -> Unit) {
        viewModelScope.launch {
            try {
                val resp = api.cutoff(vehicleId, mapOf("on" to on))
                onDone(resp.outputCutoffState)
                watchCutoff(vehicleId)
            } catch (e: Exception) {
                error = friendly(e)
                onDone(null)
            }
        }
    }

    private var cutoffWatchJob: Job? = null

    private fun watchCutoff(vehicleId: String) {
        // Only one cutoff watch runs at a time; starting a new one cancels the previous vehicle's
        // polling.
        cutoffWatchJob?.cancel()
        cutoffWatchJob = viewModelScope.launch {
            // Polls at most 40 times, 3 s apart, so about 2 min; it stops early once the state is
            // neither pending_on nor pending_off. A failed fetch still uses up one attempt.
            repeat(40) {
                runCatching { api.devices().firstOrNull { it.id == vehicleId } }.getOrNull()
                    ?.let { d ->
                        applyDeviceUpdate(d)
                        if (d.outputCutoffState != "pending_on" &&
                            d.outputCutoffState != "pending_off") return@launch
                    }
                delay(3000)
            }
        }
    }

    // ---- Rastro en vivo ----

    private class Trail(
        val pts: MutableList<TrackPt> = mutableListOf(),
        var color: String = "#2295df",
        var matchedAt: Long = 0L,
        var busy: Boolean = false,
        var line: List<Pair<Double, Double>>? = null,
    )

    private val trails = mutableMapOf<String, Trail>()

    // Historial por vehículo ya descargado (por imei), para no volver a pedirlo
    // en cada recarga.
    private class TrackCache(var startMs: Long, val rows: MutableList<TrackRow>, var upToMs: Long)
    private val trackCache = HashMap<String, TrackCache>()
    private val trackLocks = HashMap<String, Mutex>()
    private val traceCache = HashMap<String, TraceCache>()
    private val matchMemo = HashMap<String, List<Pair<Double, Double>>>()
    internal val geoCache = HashMap<String, String>()
    val geoLinks = mutableStateListOf<GeoLink>()

    /** Añade la posición en vivo de cada vehículo en movimiento a su rastro. */
    suspend fun refreshTrails(colorOf: (Vehicle) -> String) {
        val now = System.currentTimeMillis()
        val moving = HashSet<String>()
        for (v in vehicles) {
            val imei = v.imei
            // Posición mostrada en el mapa o, si no la hay, la última del GPS.
            val la = v.displayLat ?: v.lat
            val ln = v.displayLng ?: v.lng
            if (la == null || ln == null) continue
            // Solo se guarda rastro de vehículos en movimiento.
            if (vehicleState(v).key != StateKey.MOVING) continue
            moving.add(imei)
            val trail = trails.getOrPut(imei) { Trail() }
            trail.color = colorOf(v)
            val last = trail.pts.lastOrNull()
            // The same receivedAtMs means no new GPS fix since the last pass, so no duplicate
            // point is added.
            if (last != null && last.ms == v.receivedAtMs) continue  // sin punto nuevo del GPS
            trail.pts.add(TrackPt(la, ln, v.receivedAtMs, v.speed))
            trimTrail(trail.pts)
        }
        /**
         * Trails of vehicles that stopped or vanished are discarded; a vehicle that moves again
         * starts a fresh trail.
         */
        trails.keys.retainAll(moving)
    }

    /** Recorta el rastro a los últimos ~500 m recorridos. */
    private fun trimTrail(pts: MutableList<TrackPt>) {
        var dist = 0.0
        var i = pts.size - 1
        while (i > 0) {
            dist += distanceMeters(pts[i].lat, pts[i].lng, pts[i - 1].lat, pts[i - 1].lng)
            // This keeps point i-1 onward, so the kept stretch just exceeds 500 m. For example,
            // with five points 200 m apart, the loop stops at i=2 with 600 m and drops only index
            // 0.
            if (dist >= 500) { pts.subList(0, i - 1).clear(); return }
            i--
        }
    }

    /** GeoJSON de todos los rastros (ruta ya ajustada a la calle, si hay). */
    fun trailsGeoJson(): String {
        val feats = trails.values.mapNotNull { t ->
            val line = t.line ?: t.pts.map { it.lat to it.lng }
            if (line.size < 2) return@mapNotNull null
            // GeoJSON coordinates are longitude first.
            val coords = line.joinToString(",") { "[${it.second},${it.first}]" }
            """{"type":"Feature","properties":{"color":"${t.color}"},"geometry":{"type":"LineString","coordinates":[$coords]}}"""
        }
        return """{"type":"FeatureCollection","features":[${feats.joinToString(",")}]}"""
    }

    // ---- Historial ----

    private fun trackLock(imei: String): Mutex =
        synchronized(trackLocks) { trackLocks.getOrPut(imei) { Mutex() } }

    /**
     * Une las calles separadas que manda el servidor en un solo recorrido;
     * entre dos calles inserta el puente que toca los dos lados.
     */
    private fun unirTramos(
        segs: List<List<List<Double>>>,
        puentes: List<List<List<Double>>>?,
    ): List<List<Double>> {
        // 3e-5 degrees is about 3.3 m of latitude, which is the tolerance for two street ends
        // touching.
        fun same(a: List<Double>, b: List<Double>) =
            a.size >= 2 && b.size >= 2 && abs(a[0] - b[0]) < 3e-5 && abs(a[1] - b[1]) < 3e-5
        val out = ArrayList<List<Double>>()
        segs.forEachIndexed { i, seg ->
            if (i > 0 && seg.isNotEmpty() && segs[i - 1].isNotEmpty()) {
                val fin = segs[i - 1].last(); val ini = seg.first()
                // A bridge needs more than two points and must start at the previous street's end
                // and finish at this street's start.
                val pue = puentes?.firstOrNull { p -> p.size > 2 && same(p.first(), fin) && same(p.last(), ini) }
                // Its endpoints duplicate the street ends, so only the inner points are added; a
                // 4-point bridge contributes 2.
                if (pue != null) out.addAll(pue.subList(1, pue.size - 1))
            }
            out.addAll(seg)
        }
        return out
    }

    /**
     * Guarda en la memoria de rutas las líneas que el servidor ya emparejó
     * para cada viaje.
     */
    private suspend fun seedServerLines(imei: String, rows: List<TrackRow>, startMs: Long, endMs: Long) {
        if (rows.size < 2) return
        val traces = serverTraces(imei, startMs, endMs)
        if (traces.isEmpty()) return
        for (trip in buildTrips(rows)) {
            // Solo viajes con al menos dos puntos.
            if (trip.points.size < 2) continue
            // A server trace belongs to a trip when their start times differ by at most 90 s.
            val tr = traces.firstOrNull { it.start != null && abs(parseIso(it.start) - trip.startMs) <= 90_000 } ?: continue
            // Joined segments are preferred; the single line is the fallback when segs is null or
            // empty.
            val line = tr.segs?.takeIf { it.isNotEmpty() }?.let { unirTramos(it, tr.puentes) } ?: tr.line ?: continue
            if (line.size < 2) continue
            // Server points are [lng, lat] and are stored as lat to lng; points with fewer than
            // two values are skipped.
            val norm = line.mapNotNull { p -> if (p.size >= 2) p[1] to p[0] else null }
            synchronized(matchMemo) {
                // The memo is bounded by clearing it entirely once it holds more than 300 routes.
                if (matchMemo.size > 300) matchMemo.clear()
                matchMemo[matchKey(trip.points)] = norm
            }
        }
    }

    /**
     * Filas del historial de un vehículo, servidas desde la caché local cuando
     * el inicio del rango cabe en ella; solo se pide a la red lo que falta.
     */
    private suspend fun loadTrackRows(imei: String, startMs: Long, endMs: Long): List<TrackRow> {
        val lock = trackLock(imei)
        lock.withLock {
            val now = System.currentTimeMillis()
            val cache = synchronized(trackLocks) { trackCache[imei] }
            // Servir desde caché siempre que el inicio entre.
            if (cache != null && startMs >= cache.startMs) {
                if (endMs > cache.upToMs) {
                    // The tail is requested from upToMs + 1, and only rows strictly newer than the
                    // last cached row are appended, so the boundary row is never duplicated.
                    val newer = fetchTracks(imei, cache.upToMs + 1, endMs)
                    val last = cache.rows.lastOrNull()?.let { rowMs(it) } ?: 0L
                    for (r in newer) if (rowMs(r) > last) cache.rows.add(r)
                    // upToMs is capped at now, so a range ending in the future is fetched again on
                    // the next call.
                    cache.upToMs = minOf(endMs, now)
                }
                return cache.rows.filter { rowMs(it) in startMs..endMs }
            }
            val fetched = fetchTracks(imei, startMs, endMs)
            // Only ranges reaching to within 60 s of now, with fewer than 200 000 rows, are
            // cached, and they replace any earlier cache for this imei.
            if (endMs >= now - 60_000 && fetched.size < 200_000) {
                synchronized(trackLocks) { trackCache[imei] = TrackCache(startMs, fetched.toMutableList(), minOf(endMs, now)) }
            }
            return fetched
        }
    }

    /**
     * A row without receivedAt sorts as time 0.
     */
    private fun rowMs(r: TrackRow): Long = r.receivedAt?.let(::parseIso) ?: 0L

    private suspend fun fetchTracks(imei: String, from: Long, to: Long): List<TrackRow> =
        runCatching {
            anchoredRows(
                api.tracks(imei, Instant.ofEpochMilli(from).toString(), Instant.ofEpochMilli(to).toString())
            )
        }.getOrElse { emptyList() }

    /** Trazas de viajes del servidor, con caché de 2 min. */
    private suspend fun serverTraces(imei: String, startMs: Long, endMs: Long): List<TripTrace> {
        val min = 60_000L
        // Start and end are rounded down to whole minutes, so requests within the same minutes
        // share a cache entry.
        val key = "$imei:${startMs / min}:${endMs / min}"
        val now = System.currentTimeMillis()
        // Entries stay valid for 120 000 ms; a failed request is cached as an empty list for the
        // same period.
        synchronized(traceCache) { traceCache[key] }?.let { if (now - it.at < 120_000) return it.traces }
        val traces = runCatching {
            api.tripTraces(imei, Instant.ofEpochMilli(startMs).toString(), Instant.ofEpochMilli(endMs).toString())
        }.getOrElse { emptyList() }
        synchronized(traceCache) {
            // The cache is bounded by clearing it whenever it exceeds 60 keys.
            if (traceCache.size > 60) traceCache.clear()
            traceCache[key] = TraceCache(now, traces)
        }
        return traces
    }

    /** Historial para pintar/animar, servido desde la caché y con las rutas
     *  del servidor ya sembradas. */
    suspend fun loadTrack(imei: String, startMs: Long, endMs: Long): List<TrackRow> {
        val rows = loadTrackRows(imei, startMs, endMs)
        // Siembra las líneas del servidor; si falla, se devuelven igual las filas.
        runCatching { seedServerLines(imei, rows, startMs, endMs) }
        return rows
    }

    /**
     * Trips with the same first time, last time and point count share one memo entry.
     */
    private fun matchKey(points: List<TrackPt>): String =
        "${points.first().ms}:${points.last().ms}:${points.size}"

    /** Ruta de carretera del viaje, si ya está en memoria. */
    fun serverLineFor(points: List<TrackPt>): List<Pair<Double, Double>>? {
        if (points.size < 2) return null
        val raw = synchronized(matchMemo) { matchMemo[matchKey(points)] } ?: return null
        // Rellena con el rastro real los huecos de la ruta del servidor.
        return rellenarConRastro(raw, points)
    }

    /** Ruta encajada del viaje: de memoria si ya se tiene, si no se empareja y se guarda. */
    suspend fun matchTripCached(points: List<TrackPt>): List<Pair<Double, Double>>? {
        if (points.size < 2) return null
        val key = matchKey(points)
        synchronized(matchMemo) { matchMemo[key] }?.let { return it }
        val line = mapMatchTripOsrm(points)
        if (line != null) {
            synchronized(matchMemo) {
                if (matchMemo.size > 300) matchMemo.clear()
                matchMemo[key] = line
            }
        }
        return line
    }

    /** Carga una sola vez, en segundo plano, el historial de hoy de todos los vehículos. */
    fun prefetchHistory() {
        // Runs once per login, because historyPrefetched is only reset by logout.
        if (historyPrefetched || vehicles.isEmpty()) return
        historyPrefetched = true
        viewModelScope.launch(Dispatchers.IO) {
            delay(1500)
            val range = periodRange(Period.TODAY)
            // A snapshot is taken because vehicles may be rebuilt while this loop runs.
            for (v in vehicles.toList()) {
                runCatching { loadTrack(v.imei, range.startMs, range.endMs) }
            }
        }
    }

    /** Empareja los puntos del viaje con las calles (OSRM) y poda las espuelas. */
    suspend fun mapMatchTrip(points: List<TrackPt>): List<Pair<Double, Double>>? =
        withContext(Dispatchers.IO) {
            runCatching {
                // OSRM expects lng,lat pairs separated by semicolons.
                val coords = points.joinToString(";") { "${it.lng},${it.lat}" }
                val req = Request.Builder()
                    .url("${osrmBase()}/match/v1/driving/$coords?geometries=geojson&overview=full")
                    .build()
                snapClient.newCall(req).execute().use { resp ->
                    val matchings = JSONObject(resp.body?.string() ?: "").getJSONArray("matchings")
                    val out = ArrayList<Pair<Double, Double>>()
                    for (m in 0 until matchings.length()) {
                        val c = matchings.getJSONObject(m).getJSONObject("geometry").getJSONArray("coordinates")
                        for (k in 0 until c.length()) {
                            val p = c.getJSONArray(k)
                            out.add(p.getDouble(1) to p.getDouble(0))
                        }
                    }
                    // The geometries of all matchings are joined in order into one line.
                    if (out.size >= 2) podarEspuelas(out, points) else null
                }
            }.getOrNull()
        }

    private fun distanciaM(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
        val dLat = Math.toRadians(bLat - aLat)
        val dLng = Math.toRadians(bLng - aLng)
        val h = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(aLat)) * cos(Math.toRadians(bLat)) *
                sin(dLng / 2) * sin(dLng / 2)
        return 2 * 6_371_000.0 * atan2(sqrt(h), sqrt(1 - h))
    }

    /**
     * Quita de la ruta encajada las espuelas (idas y vueltas junto a una
     * parada) que el GPS no recorrió de verdad.
     */
    internal fun podarEspuelas(linea: List<Pair<Double, Double>>, points: List<TrackPt>): List<Pair<Double, Double>> {
        // ¿El GPS llegó a la punta de la espuela y volvió, en ambos sentidos, cerca de su arranque?
        fun visitaReal(ini: Pair<Double, Double>, punta: Pair<Double, Double>): Boolean {
            var idx = -1
            // Only GPS points within 50 m of the tip can count as having reached it.
            var mejor = 50.0
            for (k in points.indices) {
                val d = distanciaM(points[k].lat, points[k].lng, punta.first, punta.second)
                if (d < mejor) { idx = k; mejor = d }
            }
            if (idx < 0) return false
            // Sigue el rastro desde la punta hasta volver cerca del arranque, sin
            // huecos de más de 60 s ni saltos a más de 130 km/h.
            fun cadena(paso: Int): Boolean {
                var k = idx
                // Each direction follows at most 500 steps.
                repeat(500) {
                    val sig = k + paso
                    if (sig < 0 || sig >= points.size) return false
                    val a = points[k]; val b = points[sig]
                    val dt = abs(b.ms - a.ms) / 1000.0
                    if (dt > 60.0) return false
                    val d = distanciaM(a.lat, a.lng, b.lat, b.lng)
                    // Speed in km/h is m/s × 3.6; for example, 40 m in 1 s is 144 km/h, which
                    // breaks the chain.
                    if (dt > 0.0 && d / dt * 3.6 > 130.0) return false
                    if (distanciaM(b.lat, b.lng, ini.first, ini.second) < 60.0) return true
                    k = sig
                }
                return false
            }
            // The tip counts as really visited only if the trace reaches back to within 60 m of
            // the start both before and after it.
            return cadena(-1) && cadena(1)
        }

        // Lines with fewer than 5 points are returned unchanged.
        if (linea.size < 5) return linea
        // Paradas: puntos GPS que se quedan a menos de 80 m durante al menos 2 min.
        val paradas = ArrayList<Pair<Double, Double>>()
        var i = 0
        while (i < points.size) {
            val p = points[i]
            var j = i + 1
            while (j < points.size && distanciaM(p.lat, p.lng, points[j].lat, points[j].lng) <= 80.0) j++
            if (j - i >= 2 && points[j - 1].ms - p.ms >= 120_000) paradas.add(p.lat to p.lng)
            // A stop run is skipped as a whole; otherwise the scan moves one point forward.
            i = if (j > i + 1) j else i + 1
        }
        if (paradas.isEmpty()) return linea
        val out = linea.toMutableList()
        for (parada in paradas) {
            podar@ while (true) {
                val cerca = out.indices.filter { k ->
                    distanciaM(out[k].first, out[k].second, parada.first, parada.second) < 30.0
                }
                for (n in 0 until cerca.size - 1) {
                    val a = cerca[n]; val b = cerca[n + 1]
                    // Adjacent near-stop indices leave no loop between them to test.
                    if (b - a < 2) continue
                    var lejos = out[a]
                    var maxD = 0.0
                    for (k in a + 1 until b) {
                        val d = distanciaM(out[k].first, out[k].second, parada.first, parada.second)
                        if (d > maxD) { lejos = out[k]; maxD = d }
                    }
                    // Only loops that reach between 45 and 200 m from the stop, and that the GPS
                    // did not really travel, are cut.
                    if (maxD > 45.0 && maxD <= 200.0 && !visitaReal(out[a], lejos)) {
                        // Points are removed from the back so the lower indices stay valid.
                        for (k in b - 1 downTo a + 1) out.removeAt(k)
                        // Removal shifts the indices, so the near-stop points are recomputed from
                        // scratch.
                        continue@podar
                    }
                }
                break
            }
        }
        // If pruning would leave fewer than 2 points, the unpruned line is kept.
        return if (out.size >= 2) out else linea
    }

    /** Resuelve coordenadas a una dirección legible, con caché en memoria. */
    suspend fun reverseGeocode(lat: Double, lng: Double): String {
        // The key is rounded to 4 decimals, roughly 11 m, while the request sends the exact
        // coordinates.
        val key = String.format("%.4f,%.4f", lat, lng)
        synchronized(geoCache) { geoCache[key] }?.let { return it }
        return withContext(Dispatchers.IO) {
            runCatching {
                val req = Request.Builder()
                    .url("${session.baseUrl}/nominatim/reverse?format=json&lat=$lat&lon=$lng")
                    .build()
                snapClient.newCall(req).execute().use { resp ->
                    JSONObject(resp.body?.string() ?: "").optString("display_name").takeIf { it.isNotBlank() }
                }
            }.getOrNull()?.also { synchronized(geoCache) { geoCache[key] = it } }
        // Without an address the coordinates stand in; they are not cached, so a later call retries.
        } ?: "%.5f, %.5f".format(lat, lng)
    }

    suspend fun loadGeoLinks() {
        val list = api.geoLinks()
        geoLinks.clear()
        geoLinks.addAll(list)
    }

    suspend fun createGeoLink(body: Map<String, Any?>): GeoLink {
        val link = try {
            api.createGeoLink(body)
        } catch (e: Exception) {
            throw Exception(friendly(e))
        }
        geoLinks.add(0, link)
        return link
    }

    suspend fun deleteGeoLink(id: String) {
        try {
            api.deleteGeoLink(id)
        } catch (e: Exception) {
            throw Exception(friendly(e))
        }
        geoLinks.removeAll { it.id == id }
    }

    /** Mantenimientos abiertos del vehículo: vencidos, pendientes y programados, en ese orden. */
    suspend fun loadMaintenance(deviceId: String): List<MaintenanceTask> {
        val order = mapOf("expired" to 0, "pending" to 1, "scheduled" to 2)
        // Statuses missing from the order map weigh 3, so they sort after the three known ones.
        return api.maintenance()
            .filter { it.deviceId == deviceId && it.status != "done" && it.doneAt == null }
            .sortedWith(MaintenanceTaskComparator(order))
    }

    suspend fun saveVehicleData(deviceId: String, body: Map<String, Any?>) {
        val device = try {
            api.updateDevice(deviceId, body)
        } catch (e: Exception) {
            throw Exception(friendly(e))
        }
        applyDeviceUpdate(device)
    }

    fun geoLinkUrl(link: GeoLink): String =
        "${session.baseUrl}/geo-link.html?t=" + URLEncoder.encode(link.token ?: "", "UTF-8")

    private fun friendly(e: Exception): String {
        // Connection failures are recognized by exception type or by message text.
        if (e.message?.contains("Failed to connect") == true || e is ConnectException) {
            return "No se pudo conectar al servidor. Verifica tu conexión a internet."
        }
        if (e is HttpException) {
            val msg = try {
                // The error body is read once; an unreadable or non-JSON body falls back to the
                // status code text.
                JSONObject(e.response()?.errorBody()?.string() ?: "").optString("error")
            } catch (_: Exception) {
                ""
            }
            return msg.ifBlank {
                if (e.code() == 401) "Usuario o contraseña incorrectos." else "Error ${e.code()}"
            }
        }
        return e.message ?: "Error desconocido"
    }
}
