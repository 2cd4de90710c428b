package com.renvonia.monitor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Shared composable lambdas used by the reports web screen.
 */
internal object ComposableSingletonsReportsWebScreenKt {
    /**
     * Confirming labels (ACEPTAR, ABRIR) use Black weight while CANCELAR, CERRAR and COMPARTIR
     * keep the default weight, so the primary action stands out.
     */
    internal val lambda_191372310: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(
            text = "ACEPTAR",
            fontWeight = FontWeight.Companion.Black,
        )
    }

    internal val lambda_1007419540: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(
            text = "CANCELAR",
        )
    }

    internal val lambda_1265942973: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(
            text = "ABRIR",
            fontWeight = FontWeight.Companion.Black,
        )
    }

    internal val lambda_1940784105: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(
            text = "CERRAR",
        )
    }

    internal val lambda_1954924064: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(
            text = "COMPARTIR",
        )
    }

    /**
     * Unlike the others it has no RowScope receiver, so it fits any slot taking a plain
     * composable, not only a row.
     */
    internal val lambda_335598922: @Composable() (() -> Unit) = @Composable {
        Text(
            text = "PDF listo",
            fontWeight = FontWeight.Companion.Black,
        )
    }
}
