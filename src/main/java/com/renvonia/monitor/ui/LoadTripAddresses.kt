/*
 * Reverse-geocodes each trip's start and end points through the view model and publishes the map
 * after every trip, so addresses appear progressively.
 */
package com.renvonia.monitor.ui

import androidx.compose.runtime.MutableState
import com.renvonia.monitor.MainViewModel
import com.renvonia.monitor.data.Trip

private suspend fun loadTripAddresses(
    trips: MutableState<List<Trip>>,
    vm: MainViewModel,
    addresses: MutableState<Map<Long, Pair<String, String>>>
) {
    val next = HashMap<Long, Pair<String, String>>()
    for (trip in trips.value) {
        val from = vm.reverseGeocode(trip.startLat, trip.startLng)
        val to = vm.reverseGeocode(trip.endLat, trip.endLng)
        // A repeated startMs overwrites the earlier entry.
        next[trip.startMs] = from to to
        addresses.value = next.toMap()
    }
}
