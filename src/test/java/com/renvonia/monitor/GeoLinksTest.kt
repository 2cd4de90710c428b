/*
 * Tests creating, sharing, copying and deleting location links against the stub backend, with the
 * LionApp rule logging the demo user in before the activity starts. start launches MainActivity
 * and waits for the main screen, and openPanel opens the links panel from the menu. create taps
 * the create button, waits for the sheet to close and reads the newest link from the activity's
 * MainViewModel. sharedText reads back the share intent Robolectric recorded, and each creating
 * test compares it with geoLinkShareText for the same link; the scenario is closed after every
 * test that launched one.
 */
package com.renvonia.monitor

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.renvonia.monitor.data.GeoLink
import com.renvonia.monitor.data.Period
import com.renvonia.monitor.data.Session
import com.renvonia.monitor.data.parseIso
import com.renvonia.monitor.data.periodRange
import com.renvonia.monitor.ui.geoLinkShareText
import java.time.Instant
import kotlin.math.abs
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** "Comparte GPS" and the share-link sheet. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GeoLinksTest {
    private val app = LionApp(user = "demo@liongps.test")
    /**
     * The StandardTestDispatcher is the compose rule's effect context, so coroutines launched from
     * composition are queued on it instead of running at once.
     */
    private val compose = createEmptyComposeRule(StandardTestDispatcher())

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    /**
     * Null until start runs, so close only shuts an activity that a test actually launched.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun close() { scenario?.close() }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun start() {
        scenario = app.launch()
        compose.waitText("Toca Objetos para seguir vehículos")
    }

    private fun openPanel() {
        compose.onNodeWithContentDescription("Menú").performClick()
        click("Comparte GPS")
        compose.waitText("Entrega a Mercado Las Palmeras")
    }

    private fun vm(): MainViewModel {
        lateinit var vm: MainViewModel
        // onActivity runs the block on the main thread before returning, so vm is assigned by the
        // time it is read; going through ViewModelProvider yields the instance the screen itself
        // uses.
        scenario!!.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
        return vm
    }

    /** The text the share chooser was opened with. */
    private fun sharedText(): String {
        // nextStartedActivity takes the most recent intent the application started; the chooser
        // wraps the real send intent in EXTRA_INTENT, and that inner intent holds the text.
        val chooser = shadowOf(app.context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    /** Creates the link and returns the new head of the list, once the chooser has opened. */
    private fun create(): GeoLink {
        click("Crear y compartir")
        // The sheet's title going away marks the request as done, so the list head read next is
        // the link just created.
        compose.waitFor { !compose.has("Crear enlace") }
        return vm().geoLinks.first()
    }

    /**
     * Allows a minute either way between the expected time and the one the server wrote; for
     * example an expiry 30 s past the expected ms still passes.
     */
    private fun near(expectedMs: Long, iso: String?) = assertTrue("$iso", abs(parseIso(iso!!) - expectedMs) < 60_000)

    @Test
    fun aLiveLinkForAChosenVehicleIsCreatedFirstInTheListAndShared() {
        start()
        openPanel()
        click("Nuevo enlace")
        compose.waitText("Crear enlace")
        click("Furgón 03")
        click("4 h")
        click("Mostrar la velocidad")
        compose.onNode(hasSetTextAction()).performTextInput("para el taller")
        val link = create()
        assertEquals("102", link.deviceId)
        assertEquals("live", link.mode)
        assertEquals("para el taller", link.description)
        assertEquals(false, link.showSpeed)
        assertEquals(true, link.allowNav)
        // Four hours is 14,400,000 ms from now, matching the 4 h choice above.
        near(System.currentTimeMillis() + 4 * 3_600_000L, link.expiresAt)
        val text = sharedText()
        assertEquals(geoLinkShareText(vm(), link), text)
        assertTrue(text, text.startsWith("Ubicación en vivo de Furgón 03 en Lion GPS (válido hasta "))
        assertTrue(text, text.endsWith("\n${app.backend.baseUrl}/geo-link.html?t=${link.token}"))
        // The new link heads the list.
        compose.waitText("Furgón 03")
        // A smaller top means higher on screen, so the new link's row must sit above the row
        // showing Camión 07.
        val top = { name: String -> compose.onAllNodesWithText(name).fetchSemanticsNodes().first().boundsInRoot.top }
        assertTrue(top("Furgón 03") < top("Camión 07"))
    }

    @Test
    fun aRecordedRouteFromATrackedRowKeepsItsVehicleAndPeriod() {
        start()
        compose.onNodeWithContentDescription("Objetos").performClick()
        compose.waitText("Cisterna 02")
        click("Cisterna 02")
        compose.onNodeWithContentDescription("Volver").performClick()
        compose.waitText("Seguimiento (1)")
        click("Compartir")
        compose.waitText("Crear enlace")
        assertEquals(false, compose.has("Furgón 03")) // fixed to the row's vehicle: no fleet to choose from
        click("Un recorrido")
        click("Ayer")
        val link = create()
        // The link's ISO bounds must parse back to exactly these millisecond ends of yesterday, so
        // no rounding may happen on the way.
        val ayer = periodRange(Period.YESTERDAY)
        assertEquals("105", link.deviceId)
        assertEquals("history", link.mode)
        assertEquals(ayer.startMs, parseIso(link.rangeStart!!))
        assertEquals(ayer.endMs, parseIso(link.rangeEnd!!))
        // 365 days is 31,536,000,000 ms, the expiry expected for a recorded route.
        near(System.currentTimeMillis() + 365 * 86_400_000L, link.expiresAt)
        val text = sharedText()
        assertEquals(geoLinkShareText(vm(), link), text)
        assertTrue(text, text.startsWith("Recorrido de Cisterna 02 ("))
        openPanel()
        compose.waitText("Recorrido")
    }

    /**
     * Sends a raw request with the session's bearer token; for GET the body is null, since OkHttp
     * rejects a body on that method.
     */
    private fun api(method: String, path: String, json: String? = null): String = OkHttpClient().newCall(
        Request.Builder().url("${app.backend.baseUrl}/$path").header("Authorization", "Bearer ${Session(app.context).token}")
            .method(method, json?.toRequestBody("application/json".toMediaType())).build()
    ).execute().use { it.body!!.string() }

    @Test
    fun copyPutsTheUrlOnTheClipboardAndAnExpiredLinkCanOnlyBeDeleted() {
        val expired = Instant.now().minusSeconds(60)
        // Created before the activity starts, so the panel's first load already lists it.
        api("POST", "api/geo-links", """{"device_id":"104","mode":"live","expires_at":"$expired"}""")
        start()
        openPanel()
        listOf("Moto 11", "Vencido", "En vivo").forEach { compose.waitText(it) }
        // The expired link is first: it can't be shared or copied, only deleted.
        compose.onAllNodesWithText("Compartir")[0].assertIsNotEnabled()
        compose.onAllNodesWithText("Copiar")[0].assertIsNotEnabled()
        compose.onAllNodesWithText("Eliminar")[0].assertIsEnabled()

        // Index 1 is the seeded link's row, whose token ends the copied URL.
        compose.onAllNodesWithText("Copiar")[1].performClick()
        val clip = (app.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("${app.backend.baseUrl}/geo-link.html?t=seedtoken0001", clip.getItemAt(0).text)

        // Deleting goes through a confirmation dialog naming the vehicle, whose button reads
        // ELIMINAR in capitals.
        compose.onAllNodesWithText("Eliminar")[0].performClick()
        compose.waitText("Quien lo tenga dejará de ver la ubicación de Moto 11.")
        click("ELIMINAR")
        compose.waitFor { !compose.has("Moto 11") }
        compose.waitFor { toast() == "Enlace eliminado" }
        assertTrue(compose.has("Camión 07"))
        // Pulls the ids out of the backend's JSON with a regex, checking that only the seeded link
        // remains.
        assertEquals(listOf("gl-1"), Regex("\"id\":\"([^\"]+)\"").findAll(api("GET", "api/geo-links")).map { it.groupValues[1] }.toList())
    }
}
