/*
 * Renders the card for the link at a list index, wiring share and copy to the shared helpers and
 * delete to a pending-deletion state.
 */
package com.renvonia.monitor.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvonia.monitor.MainViewModel
import com.renvonia.monitor.data.GeoLink

/** Contenido de ítem: una tarjeta de enlace con sus acciones. */
class GeoLinkItemContent(
    private val items: List<GeoLink>,
    private val context: Context,
    private val vm: MainViewModel,
    private val toDelete: MutableState<GeoLink?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie within items, or the list lookup throws.
        val link = items[i]
        // Delete only stores the link in toDelete and removes nothing itself.
        GeoLinkCard(
            link,
            onShare = { shareGeoLink(context, vm, link) },
            onCopy = { copyGeoLink(context, vm, link) },
            onDelete = { toDelete.value = link }
        )
    }
}
