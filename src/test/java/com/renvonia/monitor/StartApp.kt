package com.renvonia.monitor

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): Robolectric as the host runs MainActivity against the stand-in
 * backend and saves what it shows to target/start-login.png; with -Dlion.user and -Dlion.password
 * it then logs in on the login screen, as a user would, and saves target/start-main.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val app = LionApp()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    @Test
    fun start() {
        val scenario = app.launch()
        fun screenshot(name: String) = scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/$name").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved target/$name")
        }
        compose.waitForIdle()
        screenshot("start-login.png")
        val user = System.getProperty("lion.user") ?: return
        compose.onNodeWithText("Correo electrónico").performTextInput(user)
        compose.onNodeWithText("Contraseña").performTextInput(System.getProperty("lion.password", ""))
        compose.onNodeWithText("Entrar").performClick()
        compose.waitFor(20_000) { compose.onAllNodesWithText("Toca Objetos para seguir vehículos").fetchSemanticsNodes().isNotEmpty() }
        // The fleet's markers are all drawn in one map update: one titled marker means the fleet shows.
        compose.waitFor(20_000) { scenario.viewOf<MapView>()?.overlays.orEmpty().any { it is Marker && it.title != null } }
        compose.waitForIdle()
        screenshot("start-main.png")
    }
}
