/*
 * Exercises alerts and push tokens through MainActivity under Robolectric, with the LionApp rule
 * supplying the stub backend and the compose rule finding nodes by their text. Each test first
 * calls logIn, which launches the activity, signs in through the form and waits for the main
 * screen and an open live socket. The first test sends device reports with app.report and follows
 * one through the unread badge, the alert list, mark-all-read and the map point of a card. The
 * second checks that the backend holds this device's push token while logged in and none after
 * logout.
 */
package com.renvonia.monitor

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.renvonia.monitor.data.Session
import androidx.test.core.app.ActivityScenario
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    private val app = LionApp()
    private val compose = createEmptyComposeRule()

    /**
     * The LionApp rule is outer, so the backend is started and Session points at it before the
     * compose rule begins, and it is shut down only after that rule finishes.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    private lateinit var scenario: ActivityScenario<MainActivity>
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun logIn() {
        scenario = app.launch()
        compose.onNodeWithText("Correo electrónico").performTextInput("demo@liongps.test")
        compose.onNodeWithText("Contraseña").performTextInput("demo123")
        click("Entrar")
        // Waiting for a backend socket as well as the main screen means reports sent later with
        // app.report have a live connection to reach the app.
        compose.waitFor { compose.has("Toca Objetos para seguir vehículos") && app.sockets().isNotEmpty() }
    }

    /** The card lines "vehicle · dd/MM/yyyy HH:mm", top first. */
    private fun cardLines() = compose.onAllNodes(SemanticsMatcher("card line") { n ->
        n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { Regex(".+ · \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d").matches(it.text) }
    }, useUnmergedTree = true).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].first().text }

    @Test
    fun liveAlertRaisesTheBadgeAndShowsFirstMarkAllReadClearsItAndACardShowsItsPoint() {
        logIn()
        compose.onNodeWithContentDescription("Menú").performClick()
        // Waiting for the seeded count first makes the later change to 3 the effect of the report
        // below.
        compose.waitText("2") // seeded unread
        app.report("864200050000102", -17.775, -63.176, 0.0, false) // Furgón 03 turns its ignition off
        compose.waitText("3")
        click("Alertas")
        compose.waitFor { cardLines().size == 5 }
        assertEquals("Furgón 03", cardLines().first().substringBefore(" · "))
        assertEquals(2, compose.onAllNodesWithText("Vehículo apagado").fetchSemanticsNodes().size)
        assertEquals(0, compose.onAllNodesWithText("Furgón 03: Vehículo apagado").fetchSemanticsNodes().size)
        click("Marcar leídas")
        val token = Session(app.context).token
        // Polls the backend's unread count directly with the session token, so the test knows the
        // mark-read request reached the server, not only that the UI changed.
        compose.waitFor {
            OkHttpClient().newCall(Request.Builder().url("${app.backend.baseUrl}/api/alerts/notifications")
                .header("Authorization", "Bearer $token").build()).execute()
                .use { JSONObject(it.body!!.string()).getInt("unread") } == 0
        }
        // Moving the vehicle away means the map point checked next must come from the alert card,
        // not from the vehicle's current position.
        app.report("864200050000102", -17.79, -63.19, 0.0, false) // and has moved on since
        click("Surtidor El Paquió")
        compose.waitText("-17.775000, -63.176000")
        val point = GeoPoint(-17.775, -63.176) // drawn, in the middle of what the popup leaves
        compose.waitFor { scenario.viewOf<MapView>()!!.overlays.any { it is Marker && it.position == point } }
        scenario.viewOf<MapView>()!!.assertCentredAbove(point, compose.popupTop())
        listOf("Furgón 03", "Vehículo apagado", "ignition_off").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithContentDescription("Menú").performClick()
        compose.onNodeWithText("Rastreo").assertExists()
        assertFalse(compose.has("3") || compose.has("2")) // no badge
    }

    @Test
    fun loginRegistersThePushTokenAndLogoutDeletesIt() {
        logIn()
        val token = Tasks.await(FirebaseMessaging.getInstance().token)
        compose.waitFor { app.backend.pushTokens == setOf(token) }
        compose.onNodeWithContentDescription("Menú").performClick()
        click("Cerrar sesión")
        // Logout must return to the login screen, remove the push token from the backend and close
        // the live socket before the stored token is checked.
        compose.waitFor { compose.has("Bienvenido de nuevo") && app.backend.pushTokens.isEmpty() && app.sockets().isEmpty() }
        assertEquals(null, Session(app.context).token)
    }
}
