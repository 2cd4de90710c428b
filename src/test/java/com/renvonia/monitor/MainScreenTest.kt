/*
 * Robolectric UI tests of the main map screen, run against the backend that LionApp provides. Each
 * test calls start() first. It launches MainActivity and waits until the osmdroid MapView holds
 * five vehicle markers and at least one live socket is open. The tests then tap nodes by text or
 * content description, push position reports through app.report, and check both the Compose nodes
 * and the map's Marker and Polyline overlays. markers() reads the overlays anew on each call, so a
 * lookup made after a live update sees the markers that the update re-created.
 */
package com.renvonia.monitor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.renvonia.monitor.data.Session
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * With a user given, launch opens on the map, past the login screen that StartTest sees when
     * no user is set.
     */
    private val app = LionApp(user = "demo@liongps.test")
    private val compose = createEmptyComposeRule()

    /**
     * app is the outer rule and compose the inner one, so the app is set up before the Compose
     * rule starts and is torn down after it ends.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * Throws if the activity shows no MapView. Tests call it only after start() has seen the
     * markers.
     */
    private fun map() = scenario.viewOf<MapView>()!!
    /**
     * Overlays that are not Markers are ignored. Markers are keyed by title, so a later marker
     * with the same title replaces an earlier one. With no MapView the map is empty rather than an
     * error.
     */
    private fun markers() = scenario.viewOf<MapView>()?.overlays.orEmpty().filterIsInstance<Marker>().associateBy { it.title }
    /**
     * Reads the solid fill colour of the marker's icon. This only works while the icon is a
     * GradientDrawable with a colour set; any other icon fails with a cast or null error.
     */
    private fun colour(name: String) = (markers()[name]!!.icon as GradientDrawable).color!!.defaultColor
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun button(label: String) = compose.onNodeWithContentDescription(label).performClick()

    private fun start() {
        scenario = app.launch()
        // The socket check ensures that any later app.report has a connected client to reach.
        compose.waitFor { markers().size == 5 && app.sockets().isNotEmpty() }
    }

    @Test
    fun fleetShowsAsMarkersAndObjectsAndATrackedVehicleFormsTheSheet() {
        start()
        val m = markers()
        assertEquals(setOf("Camión 07", "Furgón 03", "Camioneta Gerencia", "Moto 11", "Cisterna 02"), m.keys)
        assertEquals(GeoPoint(-17.7815, -63.182), m["Camioneta Gerencia"]!!.position)
        assertEquals(0xFFF2933B.toInt(), colour("Moto 11")) // offline
        assertEquals(0xFF2295DF.toInt(), colour("Camioneta Gerencia")) // parked
        button("Objetos")
        // Each group heading carries its member count, so the two rows and the one row checked
        // under the headings must match those numbers.
        listOf("Reparto Norte (2)", "Gerencia y Servicio (1)", "Grupo principal (2)", "34 km/h · En movimiento",
            "27 km/h · En movimiento", "Fuera de línea").forEach { compose.onNodeWithText(it).assertExists() }
        // The stopped and parked rows continue with a duration, so only their prefix is matched.
        compose.onNodeWithText("Detenido · ", substring = true).assertExists()
        compose.onNodeWithText("Estacionado · 3 h", substring = true).assertExists()
        // Tapping two rows in Objetos tracks both vehicles, which the sheet title later counts as
        // (2).
        click("Camión 07"); click("Furgón 03")
        button("Volver")
        compose.onNodeWithText("Seguimiento (2)").assertExists()
        button("Objetos")
        // Only the tracked row carries the check mark, so matching the name together with the
        // check mark picks that row and not a map label.
        compose.onNode(hasText("Furgón 03") and hasText("✓")).performClick() // untracks it
        compose.onRoot().performTouchInput { click(Offset(width * 0.9f, height * 0.5f)) } // the free area closes
        scenario.recreate() // turning the phone keeps the tracked vehicles
        // recreate() rebuilds the composition, so the sheet is waited for before the other texts
        // are checked.
        compose.waitText("Seguimiento (1)")
        listOf("Seguimiento (1)", "En movimiento", "34 km/h", "Datos", "Compartir").forEach { compose.onNodeWithText(it).assertExists() }
        click("Camión 07")
        // Tapping the tracked row opens its detail, which offers the engine cutoff.
        compose.waitText("Apagar motor")
    }

    @Test
    fun objectsGroupsCollapseAndSearchFindsAPlate() {
        start()
        button("Objetos")
        // Collapsing Reparto Norte hides its two members, while the rows of other groups stay
        // listed.
        click("Reparto Norte (2)")
        compose.waitFor { !compose.has("Camión 07") && !compose.has("Furgón 03") }
        compose.onNodeWithText("Moto 11").assertExists()
        click("Reparto Norte (2)")
        compose.waitText("Camión 07")
        button("Buscar")
        // The query is typed in lower case. Once only Furgón 03 matches, the heading counts just
        // the members that match, giving (1).
        compose.onNode(hasSetTextAction()).performTextInput("2291-pln")
        compose.waitFor { !compose.has("Camión 07") }
        compose.onNodeWithText("Furgón 03").assertExists()
        compose.onNodeWithText("Reparto Norte (1)").assertExists()
    }

    @Test
    fun socketReportsMoveTheFollowedMarkerDrawItsTrailAndUpdateItsStates() {
        start()
        // Tracks Furgón 03 and returns to the map, so "Seguir al vehículo" acts on that vehicle.
        button("Objetos"); click("Furgón 03"); button("Volver")
        button("Mostrar en el mapa"); click("Seguir al vehículo")
        val onRoad = GeoPoint(-17.788, -63.16)
        val offRoad = GeoPoint(-17.7815, -63.176) // over 600 m from any road: OSRM gives no snap
        app.report("864200050000102", onRoad.latitude, onRoad.longitude, 40.0, true)
        // The sheet text and the marker are checked together, since either one may update first.
        compose.waitFor { compose.has("40 km/h") && markers()["Furgón 03"]!!.position == onRoad }
        compose.onNodeWithText("En movimiento").assertExists()
        // The marker turns to the colour asserted here for a moving vehicle.
        assertEquals(0xFF35B558.toInt(), colour("Furgón 03"))
        app.report("864200050000102", offRoad.latitude, offRoad.longitude, 45.0, true)
        // This point gets no road snap, so the marker sits exactly on the reported coordinates.
        compose.waitFor { markers()["Furgón 03"]!!.position == offRoad }
        // In follow mode the map keeps the vehicle centred above the top edge of the tracking
        // sheet.
        map().assertCentredAbove(offRoad, compose.onNodeWithText("Seguimiento (1)").fetchSemanticsNode().boundsInRoot.top)
        // The trail is a single polyline holding exactly the two reported points, in the order
        // they arrived.
        compose.waitFor { map().overlays.filterIsInstance<Polyline>().singleOrNull()?.actualPoints == listOf(onRoad, offRoad) }
        val parked = GeoPoint(-17.788, -63.182) // Camioneta Gerencia, parked: no trail, no sheet row
        // A zero-speed report for an untracked vehicle moves only its marker.
        app.report("864200050000103", parked.latitude, parked.longitude, 0.0, false)
        compose.waitFor { markers()["Camioneta Gerencia"]!!.position == parked }
        button("Objetos")
        // The Objetos row shows the speed of the latest report, 45, not the first one, 40.
        compose.onNodeWithText("45 km/h · En movimiento").assertExists()
    }

    @Test
    fun filterKeepsOneGroupAndStyleSwitchesTheTiles() {
        start()
        // Choosing a group in the map filter leaves markers only for that group's members.
        // Choosing another group replaces the set instead of adding to it.
        button("Mostrar en el mapa"); click("Reparto Norte")
        compose.waitFor { markers().keys == setOf("Camión 07", "Furgón 03") }
        button("Mostrar en el mapa"); click("Grupo principal")
        compose.waitFor { markers().keys == setOf("Moto 11", "Cisterna 02") }
        button("Tipo del mapa"); click("Satélite")
        // Only the name of the tile source is compared. Satélite maps to "satellite".
        compose.waitFor { map().tileProvider.tileSource.name() == "satellite" }
    }

    @Test
    fun tappingAMarkerOpensItsPopup() {
        start()
        // Live updates (the road snaps of the moving vehicles) re-create the markers, and a marker
        // takes taps only once it has been drawn: draw a frame and tap until the popup opens.
        compose.waitFor {
            val map = map()
            // Drawing one frame into an offscreen bitmap makes the marker take taps.
            map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
            // The marker's coordinates are turned into screen pixels, so the tap lands on it.
            val p = map.projection.toPixels(markers()["Moto 11"]!!.position, null)
            val t = SystemClock.uptimeMillis()
            // A down and an up at the same pixel 40 ms apart form a single tap.
            map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x.toFloat(), p.y.toFloat(), 0))
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, p.x.toFloat(), p.y.toFloat(), 0))
            // Advancing the main looper one second lets the tap handling and the popup opening
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            compose.has("Posición actual")
        }
        compose.waitText("Taller Achachairú")
        // The popup shows the coordinates with six decimals and the vehicle's current state.
        listOf("Posición actual", "Moto 11", "-17.793000, -63.191000", "Fuera de línea").forEach { compose.onNodeWithText(it).assertExists() }
        // Opening the popup moves the map so the marker sits centred above the popup's top edge.
        map().assertCentredAbove(markers()["Moto 11"]!!.position, compose.popupTop())
    }

    @Test
    fun panelsOverTheMapTakeTheirTaps() {
        start()
        button("Menú"); click("Comparte GPS")
        compose.waitText("Comparte la ubicación en vivo", substring = true)
        // This button lies under the open panel, so the panel, not the map control, must receive
        // the tap.
        button("Mostrar en el mapa") // under the panel
        compose.waitForIdle()
        // The follow option belongs to that map control. Its absence shows the tap never reached
        // the button.
        assertFalse(compose.has("Seguir al vehículo"))
    }

    @Test
    fun aRefreshThatFailsSaysWhyAndAnExpiredSessionEndsOnLogin() {
        start()
        // With the backend down, a manual refresh reports the connection error as a toast.
        app.backend.shutdown()
        button("Menú"); click("Actualizar ahora")
        compose.waitFor { toast() == "No se pudo conectar al servidor. Verifica tu conexión a internet." }
        // After the restart a refresh is rejected, which sends the user to the login screen with
        // the expiry message.
        app.backend.start() // loaded anew from the seed: the app's token is no longer known
        button("Menú"); click("Actualizar ahora")
        compose.waitFor { compose.has("Bienvenido de nuevo") && compose.has("Tu sesión expiró. Inicia sesión de nuevo.") }
    }

    @Test
    fun theLiveSocketComesBackAfterTheServerClosesIt() {
        start()
        val old = app.sockets().toList()
        // The server side closes every open socket with code 1001.
        old.forEach { (it as WebSocket).close(1001, null) } // the stand-in itself stays up
        // Each check first advances the main looper one second, so a delayed reconnect can run.
        // The check passes once a socket outside the old list appears.
        compose.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); app.sockets().any { it !in old } }
        val onRoad = GeoPoint(-17.788, -63.16)
        // A report reaching the marker proves that the new socket carries live updates.
        app.report("864200050000102", onRoad.latitude, onRoad.longitude, 40.0, true)
        compose.waitFor { markers()["Furgón 03"]!!.position == onRoad }
    }

    @Test
    fun drawerRefreshesNowAndSwitchesTheTheme() {
        start()
        // Another client hides Moto 11; only a refresh brings that in.
        OkHttpClient().newCall(Request.Builder().url("${app.backend.baseUrl}/api/devices/104")
            .header("Authorization", "Bearer ${Session(app.context).token}")
            .put("""{"hidden":true}""".toRequestBody("application/json".toMediaType())).build()).execute().close()
        // The change made by another client reaches the map only on this manual refresh.
        button("Menú"); click("Actualizar ahora")
        // The hidden vehicle's marker is gone, leaving four of the five.
        compose.waitFor { markers().size == 4 && "Moto 11" !in markers() }
        button("Menú"); click("Modo oscuro")
        compose.waitText("Modo claro")
        // The theme choice is saved in the Session as "dark", not only applied on screen.
        assertEquals("dark", Session(app.context).themePref)
    }
}
