/*
 * Supplies a stored lazy-list item that draws a fixed 4 dp spacer as a trailing gap.
 */
package com.renvonia.monitor.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas used by the tracking sheet.
 */
internal object TrackingSheetItems {
    /**
     * The LazyItemScope receiver lets it be passed directly as item content inside a lazy list.
     */
    internal val bottomGap: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(
            modifier = Modifier.height(4.dp),
        )
    }
}
