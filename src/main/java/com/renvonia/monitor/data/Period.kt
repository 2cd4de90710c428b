/*
 * Lists the selectable time periods, each carrying a Spanish display label.
 */
package com.renvonia.monitor.data

enum class Period(val label: String) {
    TODAY("Hoy"),
    YESTERDAY("Ayer"),
    WEEK("Semana"),
    THIS_MONTH("Mes actual"),
    LAST_MONTH("Último mes")
}
