/*
 * No-argument function that marks the captured link as pending deletion by storing it in toDelete.
 */
package com.renvonia.monitor.ui

import androidx.compose.runtime.MutableState
import com.renvonia.monitor.data.GeoLink

/** Solicita confirmación de eliminación. */
private class RequestDeleteAction(
    private val link: GeoLink,
    private val toDelete: MutableState<GeoLink?>
) : () -> Unit {
    override fun invoke() {
        toDelete.value = link
    }
}
