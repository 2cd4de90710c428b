package com.renvonia.monitor.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Paleta de colores de la app. [isDark] indica si es la variante oscura.
 */
data class LionColors(
    val isDark: Boolean,
    val bg: Color,
    val panel: Color,
    val panel2: Color,
    val ink: Color,
    val muted: Color,
    val line: Color,
    val accent: Color,
    val acc2: Color,
    val accInk: Color,
    val accSoft: Color,
    val accBtn: Color,
    val accBtnInk: Color,
    val green: Color,
    val red: Color,
    val amber: Color,
    val glass: Color,
    val glassBorder: Color,
    val glass2: Color,
    val page: Color,
)
