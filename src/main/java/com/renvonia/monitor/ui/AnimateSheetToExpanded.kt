/*
 * Animates the draggable sheet to the anchor that matches the expanded flag: true selects Expanded
 * and false selects Collapsed.
 */
package com.renvonia.monitor.ui

import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.animateTo
import androidx.compose.runtime.MutableState

private suspend fun animateSheetToExpanded(
    dragState: AnchoredDraggableState<SheetPos>,
    expanded: MutableState<Boolean>
) {
    val target = if (expanded.value) SheetPos.Expanded else SheetPos.Collapsed
    // The animation is skipped when the sheet is already heading to that anchor.
    if (dragState.targetValue != target) dragState.animateTo(target)
}
