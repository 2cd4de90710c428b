/*
 * Launches MainActivity with a LionApp created without a user, so no session exists. Checks that
 * the login screen's welcome text is displayed while Entrar stays disabled before anything is
 * typed.
 */
package com.renvonia.monitor

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = LionApp()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    @Test
    fun withoutSessionTheHostShowsLoginWithEntrarDisabled() {
        app.launch()
        compose.onNodeWithText("Bienvenido de nuevo").assertIsDisplayed()
        compose.onNodeWithText("Entrar").assertIsNotEnabled()
    }
}
