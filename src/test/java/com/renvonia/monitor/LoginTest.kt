/*
 * Checks the login form against the stub backend with no session set beforehand: logIn launches
 * the activity, fills both fields and taps the button, and each test waits for the resulting text
 * before checking what Session stored.
 */
package com.renvonia.monitor

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.renvonia.monitor.data.Session
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app = LionApp()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    private fun logIn(password: String) {
        app.launch()
        compose.onNodeWithText("Correo electrónico").performTextInput("demo@liongps.test")
        compose.onNodeWithText("Contraseña").performTextInput(password)
        compose.onNodeWithText("Entrar").performClick()
    }

    @Test
    fun seededUserLogsInToTheMainScreen() {
        logIn("demo123")
        compose.waitFor { compose.onAllNodesWithText("Toca Objetos para seguir vehículos").fetchSemanticsNodes().isNotEmpty() }
        // A successful login stores the user's display name in Session, as the backend returned
        // it.
        assertEquals("Daniela Rojas", Session(app.context).userName)
    }

    @Test
    fun wrongPasswordShowsTheServersError() {
        logIn("nope")
        compose.waitFor { compose.onAllNodesWithText("Usuario o contraseña incorrectos.").fetchSemanticsNodes().isNotEmpty() }
        // A rejected login shows the server's message and leaves no token behind.
        assertEquals(null, Session(app.context).token)
    }
}
