/*
 * Sets the sheet's drag anchors, with Expanded at offset 0 and Collapsed at collapsedPx, so 600f
 * places Collapsed 600 pixels away.
 */
package com.renvonia.monitor.ui

import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors

private fun updateSheetAnchors(dragState: AnchoredDraggableState<SheetPos>, collapsedPx: Float) {
    dragState.updateAnchors(
        DraggableAnchors {
            SheetPos.Expanded at 0f
            SheetPos.Collapsed at collapsedPx
        }
    )
}
