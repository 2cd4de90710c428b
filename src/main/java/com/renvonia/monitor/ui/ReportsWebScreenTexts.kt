/*
 * Holds fixed Spanish button and status labels as stored composable lambdas, so every caller
 * reuses one instance instead of writing its own Text block.
 */
package com.renvonia.monitor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Shared composable lambdas used by the reports web screen.
 */
internal object ReportsWebScreenTexts {
    /**
     * The RowScope receiver matches row-scoped slots such as Material3 button content; accept and
     * open use Black weight, the other button labels default.
     */
    internal val accept: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "ACEPTAR",
            fontWeight = FontWeight.Black,
        )
    }

    internal val cancel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "CANCELAR",
        )
    }

    internal val open: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "ABRIR",
            fontWeight = FontWeight.Black,
        )
    }

    internal val close: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "CERRAR",
        )
    }

    internal val share: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "COMPARTIR",
        )
    }

    /**
     * Has no RowScope receiver, so it fits a plain composable slot rather than a row-scoped one.
     */
    internal val pdfReady: @Composable () -> Unit = @Composable {
        Text(
            text = "PDF listo",
            fontWeight = FontWeight.Black,
        )
    }
}
