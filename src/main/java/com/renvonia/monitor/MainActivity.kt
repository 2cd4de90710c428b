package com.renvonia.monitor

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.renvonia.monitor.data.Vehicle
import com.renvonia.monitor.data.eventTextWithoutVehicle
import com.renvonia.monitor.data.parseIso
import com.renvonia.monitor.data.vehicleState
import com.renvonia.monitor.ui.DrawerMenu
import com.renvonia.monitor.ui.GeoLinksPanel
import com.renvonia.monitor.ui.LoginScreen
import com.renvonia.monitor.ui.MapControlButton
import com.renvonia.monitor.ui.MapInfoPopup
import com.renvonia.monitor.ui.MapPopupInfo
import com.renvonia.monitor.ui.MapStyleButton
import com.renvonia.monitor.ui.NotificationCard
import com.renvonia.monitor.ui.ObjectsFilterButton
import com.renvonia.monitor.ui.ObjectsScreen
import com.renvonia.monitor.ui.ReportsWebScreen
import com.renvonia.monitor.ui.ShareLinkSheet
import com.renvonia.monitor.ui.TrackingSheetItems
import com.renvonia.monitor.ui.VehicleDataPanel
import com.renvonia.monitor.ui.VehicleDetailSheet
import com.renvonia.monitor.ui.aviso
import com.renvonia.monitor.ui.theme.GlassPanel
import com.renvonia.monitor.ui.theme.LionButton
import com.renvonia.monitor.ui.theme.LionTheme
import com.renvonia.monitor.ui.theme.LocalLion
import com.renvonia.monitor.ui.theme.PanelHeader
import com.renvonia.monitor.ui.theme.StateChip
import com.renvonia.monitor.ui.theme.StateRing
import com.renvonia.monitor.ui.theme.stateSubLabel
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

// Colores del tema de la app.
private val LionBlue = Color(0xFF2295DF)
/**
 * Like LionBlue, this is packed ARGB; the leading FF alpha makes it fully opaque.
 */
private val LionInk = Color(0xFF0E2438)

class MainActivity : ComponentActivity() {
    private val vm: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // "system" follows the device; "light" and "dark" come from the drawer's switch.
            var themePref by remember { mutableStateOf(vm.session.themePref) }
            val dark = if (themePref == "system") isSystemInDarkTheme() else themePref == "dark"
            LionTheme(dark) {
                if (vm.loggedIn) {
                    MainScreen(vm, dark) { themePref = it; vm.session.themePref = it }
                } else {
                    LoginScreen(vm)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        vm.onAppResumed()
    }
}

/** Pantalla principal: menú lateral, mapa con sus controles, hoja de seguimiento y paneles. */
@Composable
fun MainScreen(vm: MainViewModel, dark: Boolean, onTheme: (String) -> Unit) {
    val drawer = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // What the user chose outlives a configuration change (the activity is re-created).
    var active by rememberSaveable { mutableStateOf("tracking") }
    var mapStyle by rememberSaveable { mutableStateOf("streets-v2") }
    var filter by rememberSaveable { mutableStateOf("all") }
    var follow by rememberSaveable { mutableStateOf(false) }
    var tracked by rememberSaveable { mutableStateOf(setOf<String>()) }
    var objectsOpen by rememberSaveable { mutableStateOf(false) }
    var detail by remember { mutableStateOf<Vehicle?>(null) }
    var dataOf by remember { mutableStateOf<Vehicle?>(null) }
    var shareOpen by remember { mutableStateOf(false) }
    // The vehicle the new link is fixed to; null lets the user choose from the fleet.
    var shareVehicle by remember { mutableStateOf<Vehicle?>(null) }
    var popup by remember { mutableStateOf<MapPopupInfo?>(null) }
    // Height of the popup and the tracking sheet over the bottom of the map.
    var covered by remember { mutableIntStateOf(0) }

    // A failed refresh or command sets vm.error: shown once, then cleared. A 401 ends the session
    // first, so its text shows on LoginScreen instead.
    LaunchedEffect(vm.error) {
        vm.error?.let { aviso(context, it, largo = true); vm.error = null }
    }

    fun go(key: String) {
        active = key
        scope.launch { drawer.close() }
    }

    ModalNavigationDrawer(
        drawerState = drawer,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = LocalLion.current.panel) {
                DrawerMenu(
                    vm, dark, vm.unread, active,
                    onTracking = { go("tracking") },
                    onGeoLinks = { go("geolinks") },
                    onReports = { go("reports") },
                    onAlerts = { go("alerts") },
                    onRefresh = { scope.launch { drawer.close() }; scope.launch { vm.refreshAll() } },
                    onToggleTheme = { onTheme(if (dark) "light" else "dark") },
                    onLogout = { vm.logout() },
                )
            }
        },
    ) {
        Box(Modifier.fillMaxSize()) {
            TrackingMap(vm, mapStyle, filter, follow, tracked, popup, covered) { v ->
                popup = vehiclePopup(v)
            }
            Box(Modifier.padding(12.dp).align(Alignment.TopStart)) {
                MapControlButton(Icons.Filled.Menu, "Menú") { scope.launch { drawer.open() } }
            }
            Column(Modifier.padding(12.dp).align(Alignment.TopEnd)) {
                MapStyleButton(mapStyle) { mapStyle = it }
                ObjectsFilterButton(vm, filter, follow, tracked.isNotEmpty(), { filter = it }, { follow = it })
                MapControlButton(Icons.Filled.DirectionsCar, "Objetos") { objectsOpen = true }
            }
            Column(Modifier.align(Alignment.BottomCenter).onSizeChanged { covered = it.height }) {
                popup?.let { MapInfoPopup(vm, it) { popup = null } }
                TrackingSheet(
                    vm, tracked,
                    onOpen = { detail = it },
                    onData = { dataOf = it },
                    onShare = { shareVehicle = it; shareOpen = true },
                )
            }

            when (active) {
                "geolinks" -> GlassPanel(Modifier.fillMaxSize().padding(12.dp)) {
                    GeoLinksPanel(vm, onClose = { active = "tracking" }, onNew = { shareVehicle = null; shareOpen = true })
                }
                "alerts" -> GlassPanel(Modifier.fillMaxSize().padding(12.dp)) {
                    PanelHeader("Alertas", { active = "tracking" }, trailing = {
                        TextButton(onClick = { vm.markAllRead() }) { Text("Marcar leídas") }
                    })
                    LazyColumn(
                        Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        items(vm.notifications) { n ->
                            NotificationCard(n) {
                                val lat = n.lat
                                val lng = n.lng
                                // An alert without a position has no point to show.
                                if (lat != null && lng != null) {
                                    popup = MapPopupInfo(
                                        eventTextWithoutVehicle(n.message, n.deviceName), n.deviceName ?: "",
                                        lat, lng, n.at?.let(::parseIso) ?: 0L,
                                        listOfNotNull(n.type?.let { "Tipo" to it }, n.address?.let { "Dirección" to it }),
                                    )
                                    active = "tracking"
                                }
                            }
                        }
                    }
                }
                "reports" -> ReportsWebScreen(vm, dark) { active = "tracking" }
            }
            dataOf?.let { v ->
                GlassPanel(Modifier.fillMaxSize().padding(12.dp)) { VehicleDataPanel(vm, v, onClose = { dataOf = null }) }
            }
            if (objectsOpen) {
                ObjectsScreen(vm, tracked, onClose = { objectsOpen = false }, onSelect = { id ->
                    tracked = if (id in tracked) tracked - id else tracked + id
                })
            }
        }
    }
    detail?.let { VehicleDetailSheet(vm, it) { detail = null } }
    if (shareOpen) ShareLinkSheet(vm, vm.vehicles, shareVehicle) { shareOpen = false }
}

private fun vehiclePopup(v: Vehicle): MapPopupInfo {
    val state = vehicleState(v)
    return MapPopupInfo(
        "Posición actual", v.name, v.displayLat ?: 0.0, v.displayLng ?: 0.0, v.receivedAtMs,
        listOf(
            "Estado" to state.label,
            "Velocidad" to "${v.speed.toInt()} km/h",
            "Ignición" to if (v.acc) "Encendida" else "Apagada",
        ),
    )
}

/** What the map already did once: fit the fleet, centre a popup's point. */
private class MapMemo(var fitted: Boolean = false, var centeredOn: MapPopupInfo? = null)

/** "#rrggbb" of a colour, as the trails' GeoJSON carries it. */
private fun hex(c: Color) = String.format("#%06x", c.toArgb() and 0xFFFFFF)

/**
 * Mapa osmdroid con un marcador por vehículo en su color de estado, los rastros en vivo y el punto
 * del popup. Tiles come from MapTiler's style ids. Centring and fitting use the part of the map
 * above the [covered] pixels of the popup and the tracking sheet.
 */
@Composable
private fun TrackingMap(
    vm: MainViewModel,
    style: String,
    filter: String,
    follow: Boolean,
    tracked: Set<String>,
    popup: MapPopupInfo?,
    covered: Int,
    onVehicle: (Vehicle) -> Unit,
) {
    val tick = vm.liveTick
    var trails by remember { mutableStateOf("") }
    LaunchedEffect(tick) {
        vm.refreshTrails { hex(vehicleState(it).color) }
        trails = vm.trailsGeoJson()
    }
    val memo = remember { MapMemo() }
    AndroidView(
        modifier = Modifier.fillMaxSize().clipToBounds(),
        factory = { ctx ->
            Configuration.getInstance().userAgentValue = ctx.packageName
            MapView(ctx).apply {
                setMultiTouchControls(true)
                zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
                controller.setZoom(13.0)
            }
        },
        update = { map ->
            @Suppress("UNUSED_VARIABLE") val moved = vm.liveTick // positions change in place: re-run on live updates
            if (map.tileProvider.tileSource.name() != style) {
                map.setTileSource(XYTileSource(style, 0, 20, 256, ".png", arrayOf("https://api.maptiler.com/maps/$style/256/")))
            }
            map.overlays.clear()
            val features = runCatching { JSONObject(trails).getJSONArray("features") }.getOrNull()
            for (i in 0 until (features?.length() ?: 0)) {
                val f = features!!.getJSONObject(i)
                val coords = f.getJSONObject("geometry").getJSONArray("coordinates")
                map.overlays.add(Polyline(map).apply {
                    outlinePaint.color = android.graphics.Color.parseColor(f.getJSONObject("properties").getString("color"))
                    outlinePaint.strokeWidth = 8f
                    setPoints((0 until coords.length()).map { k -> coords.getJSONArray(k).let { GeoPoint(it.getDouble(1), it.getDouble(0)) } })
                })
            }
            // The popup's point, under the vehicles: a vehicle there still takes the tap.
            popup?.let { p ->
                map.overlays.add(Marker(map).apply {
                    position = GeoPoint(p.lat, p.lng)
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                    icon = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(LionBlue.copy(alpha = 0.35f).toArgb())
                        setStroke(4, LionBlue.toArgb())
                        setSize(64, 64)
                    }
                    setOnMarkerClickListener { _, _ -> false }
                })
            }
            // "main" is the group of the vehicles without a group id.
            val shown = vm.vehicles.filter { v ->
                filter == "all" || (filter == "main" && v.device.groupId == null) || v.device.groupId == filter
            }
            for (v in shown) {
                val lat = v.displayLat ?: continue
                val lng = v.displayLng ?: continue
                map.overlays.add(Marker(map).apply {
                    position = GeoPoint(lat, lng)
                    title = v.name
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                    // Tracked vehicles are ringed in blue, the others in ink.
                    icon = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(vehicleState(v).color.toArgb())
                        setStroke(5, (if (v.id in tracked) LionBlue else LionInk).toArgb())
                        setSize(40, 40)
                    }
                    setOnMarkerClickListener { _, _ -> onVehicle(v); true }
                })
            }
            fun pointsOf(vs: List<Vehicle>) = vs.mapNotNull { v -> v.displayLat?.let { GeoPoint(it, v.displayLng ?: return@mapNotNull null) } }
            // A new popup is centred once; "Seguir al vehículo" keeps the tracked vehicles in view
            // on every update; otherwise the fleet is fitted once, when it first has positions.
            val points = when {
                popup != null && popup != memo.centeredOn -> listOf(GeoPoint(popup.lat, popup.lng))
                follow -> pointsOf(shown.filter { it.id in tracked })
                !memo.fitted -> pointsOf(shown)
                else -> emptyList()
            }
            memo.centeredOn = popup
            // The map's centre is the middle of the visible part; what was centred stays centred.
            if (map.mapCenterOffsetY != -covered / 2) {
                val centre = map.projection.fromPixels(map.width / 2, map.height / 2 + map.mapCenterOffsetY)
                map.setMapCenterOffset(0, -covered / 2)
                map.controller.setCenter(centre)
            }
            if (points.size == 1 || (points.isNotEmpty() && map.width == 0)) {
                map.controller.setCenter(BoundingBox.fromGeoPoints(points).centerWithDateLine)
            } else if (points.size > 1) {
                // As zoomToBoundingBox does, but for the visible part only; vehicles all on one
                // spot get the closest zoom.
                val box = BoundingBox.fromGeoPoints(points).increaseByScale(1.3f)
                val zoom = MapView.getTileSystem().getBoundingBoxZoom(box, map.width, map.height - covered)
                map.controller.setZoom(if (zoom == Double.MIN_VALUE) map.maxZoomLevel else zoom)
                map.controller.setCenter(box.centerWithDateLine)
            }
            if (points.isNotEmpty()) memo.fitted = true
            map.invalidate()
        },
    )
}

/** Hoja inferior con los vehículos seguidos: estado, nombre, datos y compartir. */
@Composable
private fun TrackingSheet(
    vm: MainViewModel,
    tracked: Set<String>,
    onOpen: (Vehicle) -> Unit,
    onData: (Vehicle) -> Unit,
    onShare: (Vehicle) -> Unit,
) {
    val c = LocalLion.current
    @Suppress("UNUSED_VARIABLE") val tick = vm.liveTick // recompose the rows on live updates
    val rows = vm.vehicles.filter { it.id in tracked }
    GlassPanel(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp)) {
        Text(
            if (rows.isEmpty()) "Toca Objetos para seguir vehículos" else "Seguimiento (${rows.size})",
            color = c.muted, fontSize = 12.sp, fontWeight = FontWeight.Black,
            modifier = Modifier.padding(start = 16.dp, top = 10.dp, bottom = 6.dp),
        )
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 260.dp)) {
            items(rows, key = { it.id }) { v ->
                val state = vehicleState(v)
                Row(
                    Modifier.fillMaxWidth().clickable { onOpen(v) }.padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    StateRing(state, v.heading)
                    Spacer(Modifier.width(10.dp))
                    // Beside the buttons a long name wraps and the sub-label goes under the chip,
                    // so both show whole on a narrow phone.
                    Column(Modifier.weight(1f)) {
                        Text(v.name, color = c.ink, fontSize = 14.5.sp, fontWeight = FontWeight.Black)
                        StateChip(state)
                        Text(stateSubLabel(state, v), color = c.muted, fontSize = 11.5.sp, maxLines = 1)
                    }
                    LionButton("Datos", { onData(v) }, soft = true)
                    Spacer(Modifier.width(6.dp))
                    LionButton("Compartir", { onShare(v) }, soft = true)
                }
            }
            item(content = TrackingSheetItems.bottomGap)
        }
    }
}
