package com.renvonia.monitor.data

import com.google.gson.annotations.SerializedName

/** Respuesta del corte de motor: el estado pendiente que quedó en el equipo. */
data class CutoffResponse(
    @SerializedName("output_cutoff_state") val outputCutoffState: String?
)
