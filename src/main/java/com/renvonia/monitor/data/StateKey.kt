package com.renvonia.monitor.data

// Estados posibles de un vehículo.
enum class StateKey { MOVING, RALENTI, DETENIDO, ESTACIONADO, NOGPS, OFFLINE }
