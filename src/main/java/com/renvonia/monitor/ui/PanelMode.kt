package com.renvonia.monitor.ui

/** Panel que se muestra. */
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
