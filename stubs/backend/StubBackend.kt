// Stand-in for the Lion GPS backend server, which can't be had here. Written from the app's
// callers (LionApi, LiveSocket, MainViewModel's OSRM and Nominatim calls), not from the real
// server. All state is in memory, loaded fresh from stubs/seed.json on every start(); the same
// server on 127.0.0.1:5000 also answers the OSRM (nearest/match) and Nominatim (reverse) calls,
// and POST stub/report stands for the GPS units reporting.
package com.renvonia.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.net.InetAddress
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

private data class LL(val lat: Double, val lng: Double)
private class Road(val name: String, val pts: List<LL>)
private class Place(val name: String, val at: LL)
private class Row(val lat: Double, val lng: Double, val speed: Double, val acc: Boolean, val ms: Long, val anchor: LL?)
private class HttpError(val code: Int, message: String) : Exception(message)

private const val FIVE_MIN = 300_000L

class StubBackend(private val seed: File = File("stubs/seed.json"), private val port: Int = 5000) {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private val lock = Any()
    private var server: MockWebServer? = null
    private val sockets = CopyOnWriteArrayList<WebSocket>()

    // ---- In-memory state (guarded by lock) ----
    private var users = listOf<JsonObject>()
    private val sessions = HashMap<String, JsonObject>()          // login token -> user
    private var groups = JsonArray()
    private val devices = LinkedHashMap<String, JsonObject>()     // id -> device, as served
    private val positions = LinkedHashMap<String, JsonObject>()   // imei -> position row
    private val tracks = HashMap<String, MutableList<Row>>()      // imei -> rows, oldest first
    private var maintenance = JsonArray()
    private val notifications = ArrayList<JsonObject>()           // newest first
    private val geoLinks = ArrayList<JsonObject>()                // newest first
    private val tokens = LinkedHashSet<String>()                  // push tokens
    private var roads = listOf<Road>()
    private var places = listOf<Place>()
    private var seq = 0

    val baseUrl: String get() = "http://127.0.0.1:$port"
    val pushTokens: Set<String> get() = synchronized(lock) { tokens.toSet() }
    internal val seededUsers: List<String>
        get() = synchronized(lock) { users.map { "${it.str("username")} / ${it.str("password")} (${it.str("role")}, ${it.str("name")})" } }

    fun start(): StubBackend {
        synchronized(lock) { load(System.currentTimeMillis()) }
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // MockWebServer keeps every request for takeRequest(); drop them so memory stays flat.
                while (s.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
                val resp = handle(request)
                val status = resp.status.split(' ').getOrNull(1) ?: "?"
                val path = request.requestUrl?.let { if (it.encodedPath == "/ws") "/ws" else request.path } ?: request.path
                println("${request.method} ${path?.take(160)} $status")
                return resp
            }
        }
        s.start(InetAddress.getByName("127.0.0.1"), port)
        server = s
        return this
    }

    fun shutdown() {
        // Server-side sockets have no call to cancel: close them (1001 = going away).
        sockets.forEach { runCatching { it.close(1001, null) } }
        sockets.clear()
        server?.shutdown()
        server = null
    }

    // ---- Seed loading ----

    private fun load(now: Long) {
        val root = JsonParser.parseString(seed.readText()).asJsonObject
        sessions.clear(); devices.clear(); positions.clear(); tracks.clear()
        notifications.clear(); geoLinks.clear(); tokens.clear(); seq = 0
        users = root.arr("users").map { it.asJsonObject }
        groups = root.arr("groups").deepCopy()
        roads = root.arr("roads").map { r -> Road(r.asJsonObject.str("name")!!, r.asJsonObject.arr("points").map(::ll)) }
        places = root.arr("places").map { p -> p.asJsonObject.let { Place(it.str("name")!!, LL(it.num("lat")!!, it.num("lng")!!)) } }
        val zone = ZoneId.systemDefault()
        val midnight = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli()
        for (d in root.arr("devices")) {
            val dev = d.asJsonObject.deepCopy()
            val pos = dev.remove("position")?.asJsonObject
            val track = dev.remove("track")?.asJsonObject
            resolveTimes(dev, now)
            devices[dev.str("id")!!] = dev
            val imei = dev.str("imei") ?: continue
            track?.let { t -> genTrack(t, imei, now, midnight).forEach { addRow(imei, it.lat, it.lng, it.speed, it.acc, it.ms) } }
            if (pos != null) {
                val moved = pos.num("moved_ago_sec")?.let { now - (it * 1000).toLong() }
                positions[imei] = positionRow(dev, pos.num("lat")!!, pos.num("lng")!!, pos.num("speed") ?: 0.0,
                    pos.bool("acc") ?: false, now - ((pos.num("ago_sec") ?: 0.0) * 1000).toLong(), moved?.let(::iso))
            }
        }
        maintenance = JsonArray().apply { root.arr("maintenance_tasks").forEach { add(resolveTimes(it.asJsonObject.deepCopy(), now)) } }
        root.arr("notifications").mapTo(notifications) { resolveTimes(it.asJsonObject.deepCopy(), now) }
        notifications.sortByDescending { it.str("at") ?: "" }
        root.arr("geo_links").mapTo(geoLinks) { resolveTimes(it.asJsonObject.deepCopy(), now) }
        geoLinks.sortByDescending { it.str("created_at") ?: "" }
    }

    /** Keys ending in _ago_sec / _in_sec become ISO instants, _in_days local dates (see seed's _readme). */
    private fun resolveTimes(o: JsonObject, now: Long): JsonObject {
        for ((k, v) in o.entrySet().toList()) {
            if (v.isJsonObject) { resolveTimes(v.asJsonObject, now); continue }
            if (!v.isJsonPrimitive || !v.asJsonPrimitive.isNumber) continue
            val n = v.asDouble
            when {
                k.endsWith("_ago_sec") -> o.addProperty(k.removeSuffix("_ago_sec"), iso(now - (n * 1000).toLong()))
                k.endsWith("_in_sec") -> o.addProperty(k.removeSuffix("_in_sec"), iso(now + (n * 1000).toLong()))
                k.endsWith("_in_days") -> o.addProperty(k.removeSuffix("_in_days"), LocalDate.now().plusDays(n.toLong()).toString())
                else -> continue
            }
            o.remove(k)
        }
        return o
    }

    /**
     * Today's track of a device: its route driven at speed_kmh with the given stops, sampled every
     * 30 s, ending end_ago_sec before now. If that would start before local midnight (+1 min), the
     * whole timeline is scaled down into the time since midnight.
     */
    private fun genTrack(t: JsonObject, imei: String, now: Long, midnight: Long): List<Row> {
        class Leg(val t0: Double, val t1: Double, val a: LL, val b: LL, val stopAcc: Boolean?)
        val route = t.arr("route").map(::ll)
        val kmh = t.num("speed_kmh") ?: 30.0
        val stops = t.arr("stops").associate { it.asJsonObject.let { s -> s.num("at_point")!!.toInt() to s } }
        val legs = ArrayList<Leg>()
        var clock = 0.0
        for (i in route.indices) {
            stops[i]?.let { s ->
                val d = (s.num("minutes") ?: 0.0) * 60
                legs += Leg(clock, clock + d, route[i], route[i], s.bool("acc") ?: false); clock += d
            }
            if (i + 1 < route.size) {
                val d = metres(route[i], route[i + 1]) / (kmh / 3.6)
                legs += Leg(clock, clock + d, route[i], route[i + 1], null); clock += d
            }
        }
        if (legs.isEmpty()) return emptyList()
        val natural = (clock * 1000).toLong()
        val wantEnd = now - ((t.num("end_ago_sec") ?: 0.0) * 1000).toLong()
        var lo = midnight + 60_000
        val (startMs, scale) = if (wantEnd - natural >= lo) wantEnd - natural to 1.0 else {
            if (now - lo < 60_000) lo = midnight
            val end = min(now, max(wantEnd, lo + (now - lo) / 2))
            val start = max(lo, end - natural)
            start to (end - start).toDouble() / max(natural, 1)
        }
        val rnd = java.util.Random(imei.hashCode().toLong())
        val samples = generateSequence(0.0) { it + 30 }.takeWhile { it < clock }.toList() + clock
        return samples.map { s ->
            val leg = legs.firstOrNull { s <= it.t1 } ?: legs.last()
            val f = if (leg.t1 > leg.t0) (s - leg.t0) / (leg.t1 - leg.t0) else 0.0
            val speed = if (leg.stopAcc == null) round(kmh * (0.8 + 0.4 * rnd.nextDouble()), 1) else 0.0
            Row(leg.a.lat + (leg.b.lat - leg.a.lat) * f, leg.a.lng + (leg.b.lng - leg.a.lng) * f, speed,
                leg.stopAcc ?: true, startMs + (s * 1000 * scale).toLong(), null)
        }
    }

    /** Appends a track row; a row stopped with ignition off after another such row is "parked" at the stop's first point. */
    private fun addRow(imei: String, lat: Double, lng: Double, speed: Double, acc: Boolean, ms: Long) {
        val list = tracks.getOrPut(imei) { ArrayList() }
        val prev = list.lastOrNull()
        val parked = speed <= 0 && !acc && prev != null && prev.speed <= 0 && !prev.acc
        list += Row(lat, lng, speed, acc, ms, if (parked) prev!!.anchor ?: LL(prev.lat, prev.lng) else null)
    }

    private fun positionRow(dev: JsonObject, lat: Double, lng: Double, speed: Double, acc: Boolean, at: Long, lastMoved: String?) =
        JsonObject().apply {
            addProperty("imei", dev.str("imei")); addProperty("name", dev.str("name")); addProperty("client_name", dev.str("client_name"))
            addProperty("lat", lat); addProperty("lng", lng); addProperty("speed", speed); addProperty("acc", acc)
            addProperty("parked", speed <= 0 && !acc); addProperty("received_at", iso(at))
            lastMoved?.let { addProperty("last_moved_at", it) }
        }

    // ---- HTTP routing ----

    private fun handle(req: RecordedRequest): MockResponse = try {
        val url = req.requestUrl ?: throw HttpError(400, "bad request")
        val seg = url.pathSegments.filter { it.isNotEmpty() }
        val m = req.method ?: "GET"
        when {
            m == "GET" && seg == listOf("ws") -> openSocket(url.queryParameter("token"))
            // OSRM serves this as /nearest/v1/{profile}/{lng,lat}. Here seg[2], the profile, is
            // ignored, and so are query options such as number, so at most one waypoint is
            // returned.
            m == "GET" && seg.size == 4 && seg[0] == "nearest" && seg[1] == "v1" -> json(nearest(seg[3]))
            // As with nearest, the profile segment and every query option of the real OSRM match
            // call (geometries, radiuses, timestamps and others) are ignored.
            m == "GET" && seg.size == 4 && seg[0] == "match" && seg[1] == "v1" -> json(match(seg[3]))
            // Nominatim's own endpoint is /reverse and reads options such as format and zoom. Here
            // it sits under /nominatim/reverse, and only lat and lon are read.
            m == "GET" && seg == listOf("nominatim", "reverse") -> json(reverse(url))
            m == "POST" && seg == listOf("stub", "report") -> json(report(body(req)))
            seg.firstOrNull() == "api" -> json(api(m, seg.drop(1), url, req))
            else -> throw HttpError(404, "not found")
        }
    } catch (e: HttpError) {
        json(JsonObject().apply { addProperty("error", e.message) }, e.code)
    } catch (e: Exception) {
        e.printStackTrace()
        json(JsonObject().apply { addProperty("error", "Error interno: ${e.message}") }, 500)
    }

    private fun api(m: String, r: List<String>, url: HttpUrl, req: RecordedRequest): JsonElement {
        if (!(m == "POST" && r == listOf("auth", "login"))) {
            val token = req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
            if (token == null || synchronized(lock) { token !in sessions }) throw HttpError(401, "No autorizado")
        }
        val id = r.getOrNull(1)
        return synchronized(lock) {
            when {
                m == "POST" && r == listOf("auth", "login") -> login(body(req))
                m == "GET" && r == listOf("devices") -> JsonArray().apply { devices.values.forEach { add(it.deepCopy()) } }
                m == "PUT" && r.size == 2 && r[0] == "devices" -> updateDevice(id!!, body(req))
                m == "POST" && r.size == 3 && r[0] == "devices" && r[2] == "cutoff" -> cutoff(id!!, body(req))
                m == "GET" && r == listOf("positions") -> JsonArray().apply { positions.values.forEach { add(it.deepCopy()) } }
                m == "GET" && r == listOf("device-groups") -> groups.deepCopy()
                m == "GET" && r == listOf("maintenance-tasks") -> maintenance.deepCopy()
                m == "GET" && r == listOf("alerts", "notifications") -> JsonObject().apply {
                    add("rows", JsonArray().apply { notifications.forEach { add(it.deepCopy()) } })
                    addProperty("unread", notifications.count { it.bool("read") != true })
                }
                m == "POST" && r == listOf("alerts", "notifications", "read-all") -> {
                    notifications.forEach { it.addProperty("read", true) }; JsonObject()
                }
                m == "GET" && r == listOf("tracks") -> rangeRows(url).second.jsonArray { trackJson(it) }
                m == "GET" && r == listOf("trip-traces") -> tripTraces(rangeRows(url).second)
                m == "GET" && r == listOf("geo-links") -> JsonArray().apply { geoLinks.forEach { add(it.deepCopy()) } }
                m == "POST" && r == listOf("geo-links") -> createGeoLink(body(req))
                m == "DELETE" && r.size == 2 && r[0] == "geo-links" -> {
                    if (!geoLinks.removeIf { it.str("id") == id }) throw HttpError(404, "Enlace no encontrado")
                    JsonObject()
                }
                m == "POST" && r == listOf("push-tokens") -> {
                    val t = body(req).str("token")?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "Falta el token")
                    tokens += t; JsonObject()
                }
                m == "DELETE" && r.size == 2 && r[0] == "push-tokens" -> { tokens -= id!!; JsonObject() }
                else -> throw HttpError(404, "not found")
            }
        }
    }

    private fun login(b: JsonObject): JsonObject {
        val name = b.str("username")?.trim() ?: ""
        val u = users.firstOrNull { it.str("username").equals(name, ignoreCase = true) && it.str("password") == b.str("password") }
            ?: throw HttpError(401, "Usuario o contraseña incorrectos.")
        val token = hex(24)
        sessions[token] = u
        return JsonObject().apply {
            addProperty("token", token)
            add("user", JsonObject().apply { listOf("id", "username", "role", "name", "client").forEach { add(it, u.get(it)) } })
        }
    }

    private fun device(id: String) = devices[id] ?: throw HttpError(404, "Dispositivo no encontrado")

    private fun updateDevice(id: String, b: JsonObject): JsonObject {
        val dev = device(id)
        val plate = b.get("plate")
        if (plate != null && !plate.isJsonNull && (!plate.isJsonPrimitive || plate.asString.trim().length > 12)) {
            throw HttpError(400, "Matrícula inválida")
        }
        for ((k, v) in b.entrySet()) {
            if (k == "id") continue
            if (v.isJsonNull) dev.remove(k) else dev.add(k, v.deepCopy())
        }
        dev.str("imei")?.let { positions[it] }?.addProperty("name", dev.str("name"))
        return dev.deepCopy()
    }

    private fun cutoff(id: String, b: JsonObject): JsonObject {
        val dev = device(id)
        val on = b.bool("on") ?: throw HttpError(400, "Falta 'on' (true/false)")
        val state = if (on) "pending_on" else "pending_off"
        dev.addProperty("output_cutoff_state", state)
        return JsonObject().apply { addProperty("output_cutoff_state", state) }
    }

    private fun createGeoLink(b: JsonObject): JsonObject {
        val devId = b.str("device_id") ?: b.arr("device_ids").firstOrNull()?.asString ?: throw HttpError(400, "Falta el vehículo")
        val dev = devices[devId] ?: throw HttpError(400, "Vehículo no encontrado")
        val link = b.deepCopy().apply {
            addProperty("id", "gl-${System.currentTimeMillis()}-${++seq}")
            addProperty("token", hex(16))
            addProperty("created_at", iso(System.currentTimeMillis()))
            addProperty("vehicle_name", dev.str("name"))
        }
        geoLinks.add(0, link)
        return link.deepCopy()
    }

    // ---- Tracks and trips ----

    private fun rangeRows(url: HttpUrl): Pair<String, List<Row>> {
        val imei = url.queryParameter("imei") ?: throw HttpError(400, "Falta imei")
        fun instant(k: String) = url.queryParameter(k)?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
            ?: throw HttpError(400, "Falta o es inválido '$k' (ISO-8601)")
        val start = instant("start"); val end = instant("end")
        if (devices.values.none { it.str("imei") == imei }) throw HttpError(404, "Dispositivo no encontrado")
        return imei to tracks[imei].orEmpty().filter { it.ms in start..end }
    }

    private fun trackJson(r: Row) = JsonObject().apply {
        addProperty("lat", round(r.lat, 6)); addProperty("lng", round(r.lng, 6))
        addProperty("speed", r.speed); addProperty("acc", r.acc)
        r.anchor?.let { addProperty("parked", true); addProperty("anchorLat", it.lat); addProperty("anchorLng", it.lng) }
        addProperty("receivedAt", iso(r.ms))
    }

    /** Trips = runs of moving rows, closed by a stop >= 5 min or a gap >= 5 min; under 2 points dropped. */
    private fun tripTraces(rows: List<Row>): JsonArray {
        val out = JsonArray()
        var cur = ArrayList<Row>()
        fun close() {
            if (cur.size >= 2) out.add(JsonObject().apply {
                addProperty("start", iso(cur.first().ms)); addProperty("end", iso(cur.last().ms))
                addProperty("km", round(cur.zipWithNext { a, b -> metres(LL(a.lat, a.lng), LL(b.lat, b.lng)) }.sum() / 1000, 3))
                add("line", cur.jsonArray { p -> JsonArray().apply { add(round(p.lng, 6)); add(round(p.lat, 6)) } })
                addProperty("crudo", true)
            })
            cur = ArrayList()
        }
        var prev: Row? = null
        var stopStart: Long? = null
        for (r in rows.sortedBy { it.ms }) {
            if (prev != null && r.ms - prev.ms >= FIVE_MIN) close()
            if (r.speed > 0) {
                if (stopStart != null && r.ms - stopStart >= FIVE_MIN) close()
                cur.add(r); stopStart = null
            } else {
                if (stopStart == null) stopStart = r.ms
                if (r.ms - stopStart >= FIVE_MIN) close()
            }
            prev = r
        }
        close()
        return out
    }

    // ---- Device reports, alert rules, WebSocket ----

    private fun report(b: JsonObject): JsonObject {
        val imei = b.str("imei") ?: throw HttpError(400, "Falta imei")
        val lat = b.num("lat") ?: throw HttpError(400, "Falta lat")
        val lng = b.num("lng") ?: throw HttpError(400, "Falta lng")
        val speed = b.num("speed") ?: 0.0
        synchronized(lock) {
            val dev = devices.values.firstOrNull { it.str("imei") == imei } ?: throw HttpError(404, "Dispositivo desconocido")
            val now = System.currentTimeMillis()
            val prev = positions[imei]
            val prevAcc = prev?.bool("acc")
            val acc = b.bool("acc") ?: prevAcc ?: false
            val name = dev.str("name") ?: imei
            positions[imei] = positionRow(dev, lat, lng, speed, acc, now, if (speed > 0) iso(now) else prev?.str("last_moved_at"))
            dev.addProperty("last_comm_at", iso(now))
            addRow(imei, lat, lng, speed, acc, now)
            when (dev.str("output_cutoff_state")) {
                "pending_on" -> if (speed < 10) dev.addProperty("output_cutoff_state", "on")
                "pending_off" -> if (speed < 10) dev.addProperty("output_cutoff_state", "off")
            }
            val raised = ArrayList<JsonObject>()
            if (prevAcc != null && prevAcc != acc) {
                raised += alert(dev, "rule-ignition", if (acc) "ignition_on" else "ignition_off",
                    "$name: Vehículo ${if (acc) "encendido" else "apagado"}", lat, lng, now)
            }
            val limit = (dev.get("settings") as? JsonObject)?.num("speedLimit")
            if (limit != null && speed > limit && (prev?.num("speed") ?: 0.0) <= limit) {
                raised += alert(dev, "rule-speed", "speed", "$name: Exceso de velocidad (${speed.roundToLong()} km/h)", lat, lng, now)
            }
            raised.forEach { notifications.add(0, it) }
            broadcast(JsonObject().apply {
                addProperty("type", "position"); addProperty("imei", imei); addProperty("lat", lat); addProperty("lng", lng)
                addProperty("speed", speed); addProperty("acc", acc); addProperty("receivedAt", iso(now))
            })
            raised.forEach { n -> broadcast(JsonObject().apply { addProperty("type", "notification"); add("notification", n.deepCopy()) }) }
        }
        return JsonObject().apply { addProperty("ok", true) }
    }

    private fun alert(dev: JsonObject, rule: String, type: String, msg: String, lat: Double, lng: Double, now: Long) = JsonObject().apply {
        addProperty("id", "n-${now}-${++seq}"); addProperty("rule_id", rule)
        addProperty("device_id", dev.str("id")); addProperty("device_name", dev.str("name"))
        addProperty("type", type); addProperty("message", msg); addProperty("lat", lat); addProperty("lng", lng)
        addProperty("address", nearestPlace(LL(lat, lng))?.name); addProperty("at", iso(now)); addProperty("read", false)
    }

    private fun broadcast(msg: JsonObject) {
        val text = gson.toJson(msg)
        sockets.forEach { it.send(text) }
    }

    private fun openSocket(token: String?): MockResponse {
        if (token == null || synchronized(lock) { token !in sessions }) throw HttpError(401, "Token inválido")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { sockets += webSocket }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                sockets -= webSocket; webSocket.close(1000, null)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { sockets -= webSocket }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets -= webSocket }
        })
    }

    // ---- OSRM and Nominatim stand-ins (road polylines and named places of the seed) ----

    private fun lngLat(s: String): LL {
        val p = s.split(',').mapNotNull { it.trim().toDoubleOrNull() }
        if (p.size != 2) throw HttpError(400, "Coordenada inválida: $s")
        return LL(p[1], p[0])
    }

    /** Nearest point on any road polyline: (point, metres away, road name). */
    private fun snap(p: LL): Triple<LL, Double, String>? {
        var best: Triple<LL, Double, String>? = null
        for (road in roads) for ((a, b) in road.pts.zipWithNext()) {
            val k = cos(Math.toRadians(p.lat))
            val dx = (b.lng - a.lng) * k; val dy = b.lat - a.lat
            val len = dx * dx + dy * dy
            val t = if (len == 0.0) 0.0 else (((p.lng - a.lng) * k * dx + (p.lat - a.lat) * dy) / len).coerceIn(0.0, 1.0)
            val q = LL(a.lat + dy * t, a.lng + (b.lng - a.lng) * t)
            val d = metres(p, q)
            if (best == null || d < best.second) best = Triple(q, d, road.name)
        }
        return best
    }

    /**
     * Real OSRM waypoints also carry fields such as hint and nodes. This reply has only location,
     * distance rounded to 0.1 m and the road name.
     */
    private fun nearest(coord: String): JsonObject {
        val (q, d, name) = synchronized(lock) { snap(lngLat(coord)) } ?: throw HttpError(400, "Sin calles cargadas")
        return JsonObject().apply {
            addProperty("code", "Ok")
            add("waypoints", JsonArray().apply {
                add(JsonObject().apply { add("location", lngLatJson(q)); addProperty("distance", round(d, 1)); addProperty("name", name) })
            })
        }
    }

    /**
     * OSRM reports tracepoints and duration, computes a confidence, and encodes geometry as the
     * geometries option asks (polyline by default). This reply instead has code Ok and one
     * matching with confidence 1.0. Its geometry is a GeoJSON LineString of each input snapped
     * separately to its nearest road point, with consecutive duplicates dropped. Its distance is
     * the sum of the straight lines between those points.
     */
    private fun match(coords: String): JsonObject {
        val pts = coords.split(';').filter { it.isNotBlank() }.map(::lngLat)
        if (pts.size < 2) throw HttpError(400, "Se necesitan al menos 2 coordenadas")
        val line = ArrayList<LL>()
        synchronized(lock) { pts.mapNotNull { snap(it)?.first } }.forEach { q ->
            val r = LL(round(q.lat, 6), round(q.lng, 6))
            if (line.lastOrNull() != r) line += r
        }
        return JsonObject().apply {
            addProperty("code", "Ok")
            add("matchings", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("confidence", 1.0)
                    addProperty("distance", round(line.zipWithNext { a, b -> metres(a, b) }.sum(), 1))
                    add("geometry", JsonObject().apply {
                        addProperty("type", "LineString"); add("coordinates", line.jsonArray { lngLatJson(it) })
                    })
                })
            })
        }
    }

    private fun nearestPlace(p: LL) = places.minByOrNull { metres(p, it.at) }

    /**
     * Nominatim answers with the address at the point and fields such as lat, lon and address.
     * This stub returns only display_name, the name of the closest seeded place however far away
     * it is, and a 404 when the seed has no places.
     */
    private fun reverse(url: HttpUrl): JsonObject {
        val lat = url.queryParameter("lat")?.toDoubleOrNull() ?: throw HttpError(400, "Falta lat")
        val lon = url.queryParameter("lon")?.toDoubleOrNull() ?: throw HttpError(400, "Falta lon")
        val place = synchronized(lock) { nearestPlace(LL(lat, lon)) } ?: throw HttpError(404, "Sin lugares cargados")
        return JsonObject().apply { addProperty("display_name", place.name) }
    }

    // ---- Helpers ----

    private fun json(body: JsonElement, code: Int = 200) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

    private fun body(req: RecordedRequest): JsonObject =
        runCatching { JsonParser.parseString(req.body.readUtf8()).asJsonObject }.getOrElse { throw HttpError(400, "JSON inválido") }

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
}

private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
private fun round(v: Double, digits: Int): Double { val f = Math.pow(10.0, digits.toDouble()); return Math.round(v * f) / f }
private fun ll(e: JsonElement) = e.asJsonArray.let { LL(it[0].asDouble, it[1].asDouble) }
private fun lngLatJson(p: LL) = JsonArray().apply { add(round(p.lng, 6)); add(round(p.lat, 6)) }

private fun metres(a: LL, b: LL): Double {
    val dLat = Math.toRadians(b.lat - a.lat); val dLng = Math.toRadians(b.lng - a.lng)
    val h = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLng / 2) * sin(dLng / 2)
    return 2 * 6_371_000.0 * atan2(sqrt(h), sqrt(1 - h))
}

private fun JsonObject.str(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
private fun JsonObject.num(k: String): Double? = get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble
private fun JsonObject.bool(k: String): Boolean? = get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean
private fun <T> Iterable<T>.jsonArray(f: (T) -> JsonElement) = JsonArray().also { a -> forEach { a.add(f(it)) } }
private fun JsonObject.arr(k: String): JsonArray = get(k)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 5000
    val backend = StubBackend(File(args.getOrNull(1) ?: "stubs/seed.json"), port).start()
    println("Lion GPS stand-in backend listening on ${backend.baseUrl}")
    println("Seeded users (username / password):")
    backend.seededUsers.forEach { println("  $it") }
    Thread.currentThread().join()
}
