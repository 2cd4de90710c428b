package com.renvonia.monitor.ui

/** Lo que muestra [MapInfoPopup]: un punto del mapa con su vehículo, su hora y sus atributos. */
data class MapPopupInfo(
    val title: String,
    val vehicleName: String,
    val lat: Double,
    val lng: Double,
    val atMs: Long,
    val rows: List<Pair<String, String>>
)
