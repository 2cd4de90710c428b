package com.renvonia.monitor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by the vehicle data panel.
 */
internal object ComposableSingletonsVehicleDataPanelKt {
    /**
     * Unlike the other screens, both labels here keep the default weight, so ACEPTAR is not
     * emphasised over CANCELAR.
     */
    internal val lambda_238779819: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(
            text = "ACEPTAR",
        )
    }

    internal val lambda_649390185: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(
            text = "CANCELAR",
        )
    }
}
