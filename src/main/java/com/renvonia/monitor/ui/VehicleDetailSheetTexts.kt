/*
 * Holds confirm and cancel button labels as stored row-scoped composable lambdas, reused as button
 * content on the vehicle detail sheet.
 */
package com.renvonia.monitor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Shared composable lambdas used by the vehicle detail sheet.
 */
internal object VehicleDetailSheetTexts {
    /**
     * Only confirm uses Black weight, which sets the affirmative choice apart; cancel keeps the
     * default.
     */
    internal val confirm: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "CONFIRMAR",
            fontWeight = FontWeight.Black,
        )
    }

    internal val cancel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "CANCELAR",
        )
    }
}
