/*
 * Holds accept and cancel button labels as stored row-scoped composable lambdas; unlike the
 * reports screen's accept, both keep the default font weight.
 */
package com.renvonia.monitor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by the vehicle data panel.
 */
internal object VehicleDataPanelTexts {
    internal val accept: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "ACEPTAR",
        )
    }

    internal val cancel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "CANCELAR",
        )
    }
}
