package com.renvonia.monitor.data

import androidx.compose.ui.graphics.Color

/**
 * The label already carries the stop duration. Several states share one color.
 */
data class VehicleState(val key: StateKey, val label: String, val color: Color)
