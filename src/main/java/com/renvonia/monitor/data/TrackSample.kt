package com.renvonia.monitor.data

/** Muestra resumida para clasificar viajes. Units: km/h. */
data class TrackSample(val lat: Double, val lng: Double, val speed: Double, val ms: Long, val acc: Boolean?)
