package com.renvonia.monitor.ui

/** Pannello attualmente mostrato. */
private enum class PanelMode {
    /**
     * Events and trips each get two modes, one for the period and one for the list.
     */
    NONE,
    NOTIFICATIONS,
    EVENTS_PERIOD,
    EVENTS_LIST,
    TRIPS_PERIOD,
    TRIPS_LIST,
}
