package com.renvonia.monitor

import androidx.compose.ui.graphics.Color

// Colori del tema dell'app.
private val LionBlue = Color(0xFF2295DF)
/**
 * Like LionBlue, this is packed ARGB; the leading FF alpha makes it fully opaque.
 */
private val LionInk = Color(0xFF0E2438)
