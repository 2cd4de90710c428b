package com.renvonia.monitor.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvonia.monitor.MainViewModel
import com.renvonia.monitor.data.Vehicle
import java.time.LocalDate

/**
 * Guarda los datos del formulario de documentos del vehículo. Los campos de
 * texto se recortan y las fechas se envían como texto, o nulas si no hay.
 * Avisa del resultado y, al terminar, quita la marca de guardado.
 */
suspend fun saveVehicleForm(
    matricula: MutableState<String>,
    poliza: MutableState<String>,
    seguroVence: MutableState<LocalDate?>,
    licencia: MutableState<String>,
    licenciaVence: MutableState<LocalDate?>,
    model: MainViewModel,
    vehicle: Vehicle,
    context: Context,
    editando: MutableState<Boolean>,
    guardando: MutableState<Boolean>,
) {
    // A missing date goes into the map as null, not as text.
    val datos = mapOf(
        "plate" to matricula.value.trim(),
        "insurance_policy" to poliza.value.trim(),
        "insurance_valid_until" to seguroVence.value?.toString(),
        "license_number" to licencia.value.trim(),
        "license_valid_until" to licenciaVence.value?.toString(),
    )
    val resultado = runCatching { model.saveVehicleData(vehicle.id, datos) }
    if (resultado.isSuccess) {
        aviso(context, "Datos guardados")
        // Edit mode closes only on success, so after a failure the form stays open with its
        // values.
        editando.value = false
    }
    resultado.exceptionOrNull()?.let { aviso(context, it.message ?: "No se pudo guardar", true) }
    // Runs after success and failure alike, so the saving flag is cleared once the call returns.
    guardando.value = false
}
