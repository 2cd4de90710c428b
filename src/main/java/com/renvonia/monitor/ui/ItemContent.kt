/*
 * Draws the list entry at a given index as a NotificationCard and reports taps with that entry.
 */
package com.renvonia.monitor.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.renvonia.monitor.data.NotificationItem

private class ItemContent(
    private val items: List<NotificationItem>,
    private val onNotificationTap: (NotificationItem) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within 0 until items.size, or the lookup throws.
        val item = items[index]

        NotificationCard(
            item = item,
            onClick = { onNotificationTap(item) }
        )
    }
}
