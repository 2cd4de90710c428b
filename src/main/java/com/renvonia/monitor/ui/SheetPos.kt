package com.renvonia.monitor.ui

/** Posiciones de la hoja deslizable. */
enum class SheetPos { Expanded, Collapsed }
