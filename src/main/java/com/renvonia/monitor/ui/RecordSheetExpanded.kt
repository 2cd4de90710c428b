/*
 * Sets the expanded flag from the sheet's settled position, so it is true only when currentValue
 * is Expanded.
 */
package com.renvonia.monitor.ui

import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.runtime.MutableState

private fun recordSheetExpanded(
    dragState: AnchoredDraggableState<SheetPos>,
    expanded: MutableState<Boolean>
) {
    expanded.value = dragState.currentValue == SheetPos.Expanded
}
