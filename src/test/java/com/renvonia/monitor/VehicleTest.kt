/*
 * Robolectric tests of a tracked vehicle's detail sheet: engine cutoff and restore, the "Ir al
 * vehículo" intents, and the Datos panel with its maintenance tasks, documents and edit form. Each
 * test begins with trackCamion. Because the compose rule uses a StandardTestDispatcher, time-based
 * steps are driven by hand: nextPoll advances the main looper by the cutoff poll interval. The
 * Datos refresh test reads the screen's MainViewModel through vm() to wait until loading ends. One
 * test adds a task straight into the backend's private maintenance list by reflection before the
 * app starts.
 */
package com.renvonia.monitor

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.renvonia.stub.StubBackend
import java.time.Duration
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The detail sheet and the "Datos" panel of a tracked vehicle. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class VehicleTest {
    private val app = LionApp(user = "demo@liongps.test")
    private val compose = createEmptyComposeRule(StandardTestDispatcher())

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    /**
     * The IMEI whose reports move Camión 07. The sheet shows its position after app.report.
     */
    private val imei = "864200050000101"
    /**
     * Nullable, so close() does nothing when a test fails before launching.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun close() { scenario?.close() }

    /** Logged in, "Camión 07" tracked from Objetos: its row is in the tracking sheet. */
    private fun trackCamion() {
        scenario = app.launch()
        compose.waitText("Toca Objetos para seguir vehículos")
        compose.onNodeWithContentDescription("Objetos").performClick()
        compose.waitText("Camión 07")
        compose.onNodeWithText("Camión 07").performClick()
        compose.onNodeWithContentDescription("Volver").performClick()
        // The sheet title counts the one tracked vehicle.
        compose.waitText("Seguimiento (1)")
    }

    /** The 3 s of watchCutoff's next poll pass on the main looper's clock. */
    private fun nextPoll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    @Test
    fun cutoffIsConfirmedCompletedOnTheNextSlowReportAndRestored() {
        trackCamion()
        compose.onNodeWithText("Camión 07").performClick()
        compose.waitText("Normal")
        compose.onNodeWithText("Apagar motor").performClick()
        compose.onNodeWithText("¿Apagar el motor?").assertExists()
        compose.onNodeWithText("Confirmar").performClick()
        // After Confirmar the cutoff waits for the device, and the status shows that wait until a
        // later report and poll settle it.
        compose.waitText("Cortando (esperando GPS)…")
        // A slow report, at 5 km/h. The poll that follows is what marks the cutoff as done.
        app.report(imei, -17.7712, -63.1711, 5.0, true)
        compose.waitText("-17.77120, -63.17110") // the sheet follows the live position
        nextPoll()
        compose.waitText("Motor cortado")

        compose.onNodeWithText("Restaurar").performClick()
        compose.onNodeWithText("Confirmar").performClick()
        compose.waitText("Restaurando (esperando GPS)…")
        // A report at zero speed, then a poll, lets the restore finish and the status return to
        // Normal.
        app.report(imei, -17.7712, -63.1711, 0.0, true)
        nextPoll()
        compose.waitText("Normal")
    }

    @Test
    fun aCutoffThatCannotReachTheServerSaysWhy() {
        trackCamion()
        compose.onNodeWithText("Camión 07").performClick()
        compose.waitText("Apagar motor")
        app.backend.shutdown()
        compose.onNodeWithText("Apagar motor").performClick()
        compose.onNodeWithText("Confirmar").performClick()
        compose.waitFor { toast() != null }
        assertEquals("No se pudo conectar al servidor. Verifica tu conexión a internet.", ShadowToast.getTextOfLatestToast())
        // A cutoff that never reached the server leaves the status at Normal.
        compose.onNodeWithText("Normal").assertExists()
    }

    @Test
    fun irAlVehiculoNavigatesOrFallsBackToWebDirections() {
        trackCamion()
        compose.onNodeWithText("Camión 07").performClick()
        compose.waitText("Ir al vehículo")
        val shadowApp = shadowOf(app.context as Application)
        compose.onNodeWithText("Ir al vehículo").performClick()
        // The navigation URI holds the vehicle's latitude and longitude, separated by a comma,
        // with no space.
        assertEquals("google.navigation:q=-17.7705,-63.17", shadowApp.nextStartedActivity.dataString)

        // No app takes the navigation scheme; a browser takes the web directions.
        shadowApp.checkActivities(true)
        shadowOf(app.context.packageManager).addActivityIfNotPresent(ComponentName("web", "Browser"))
        // The browser takes only https views, which forces the app to fall back to the web
        // directions URL.
        shadowOf(app.context.packageManager).addIntentFilterForActivity(
            ComponentName("web", "Browser"),
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") },
        )
        compose.onNodeWithText("Ir al vehículo").performClick()
        assertEquals(
            "https://www.google.com/maps/dir/?api=1&destination=-17.7705,-63.17",
            shadowApp.nextStartedActivity.dataString,
        )
    }

    private fun openDatos() {
        compose.onNodeWithText("Datos").performClick()
        compose.waitText("Los mismos datos de Gestión de flotas en el portal")
        // The tasks load separately from the panel text, so one task name is waited for as well.
        compose.waitText("Cambio de aceite") // the open tasks are loaded
    }

    private fun vm(): MainViewModel {
        lateinit var vm: MainViewModel
        // onActivity runs the block before returning, so vm is assigned by the time it is
        // returned. The provider is scoped to the activity, so the screen's own instance is
        // returned.
        scenario!!.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
        return vm
    }

    @Test
    fun datosShowsOpenTasksAndDocumentsAndSavesAnEditedField() {
        // The server also has an open task without a status for this vehicle.
        (StubBackend::class.java.getDeclaredField("maintenance").apply { isAccessible = true }.get(app.backend) as JsonArray)
            .add(JsonParser.parseString("""{"id":"m9","deviceId":"101","name":"Lavado del motor","status":null}"""))
        // The extra task has a null status and must stay out of the list, like the finished task.
        trackCamion()
        openDatos()
        // At most 3 open tasks: expired, pending, scheduled first; the done one is left out.
        listOf("Cambio de aceite", "Rotación de neumáticos", "Revisión de frenos").forEach { compose.waitText(it) }
        // Neither the done task nor the task without a status is shown.
        assertEquals(false, compose.has("Cambio de filtro de aire") || compose.has("Lavado del motor"))
        compose.waitText("Vencido")
        compose.waitText("3482-KTD")
        compose.waitText("POL-SC-20931")
        compose.waitText("Vigente · faltan", substring = true)
        compose.waitText("Vence en", substring = true)

        compose.onNodeWithText("Editar datos").performClick()
        compose.onNodeWithText("POL-SC-20931").performTextReplacement("POL-77")
        compose.onNodeWithText("LC-4471203").performTextReplacement("") // a cleared field is saved as null
        compose.onNodeWithText("Guardar").performClick()
        // The form closes on a successful save, which brings back the Editar datos button.
        compose.waitText("Editar datos")
        assertEquals("Datos del vehículo guardados", ShadowToast.getTextOfLatestToast())
        compose.waitText("POL-77")
        assertEquals(false, compose.has("LC-4471203"))

        // Read back from the server after a refresh.
        compose.onNodeWithContentDescription("Volver").performClick()
        // Volver closes the Datos panel before the refresh.
        assertEquals(false, compose.has("Los mismos datos de Gestión de flotas en el portal"))
        compose.onNodeWithContentDescription("Menú").performClick()
        compose.onNodeWithText("Actualizar ahora").performClick()
        compose.waitForIdle()
        // The refreshed data is in only once the view model stops loading, so Datos is reopened
        // after that.
        compose.waitFor { !vm().loading }
        openDatos()
        // After the refresh the edited policy number and the cleared field come back from the
        // server unchanged.
        compose.waitText("POL-77")
        assertEquals(false, compose.has("LC-4471203"))
    }

    @Test
    fun aRefusedSaveKeepsTheFormAndSaysWhyAndCancelarDiscards() {
        trackCamion()
        openDatos()
        compose.onNodeWithText("Editar datos").performClick()
        // The plate is typed in lower case. The field shows it in upper case, as the next
        // assertions expect.
        compose.onNodeWithText("3482-KTD").performTextReplacement("abcd-1234-xyz9")
        compose.onNodeWithText("Guardar").performClick()
        compose.waitFor { toast() != null }
        // The server's reason follows the "Error al guardar: " prefix, and the form stays open
        // with the rejected value.
        assertEquals("Error al guardar: Matrícula inválida", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("ABCD-1234-XYZ9").assertExists()
        compose.onNodeWithText("Cancelar").performClick()
        // Cancelar drops the edit and shows the stored plate again.
        compose.waitText("3482-KTD")
        assertEquals(false, compose.has("ABCD-1234-XYZ9"))
    }
}
