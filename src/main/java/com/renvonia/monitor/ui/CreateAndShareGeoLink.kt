package com.renvonia.monitor.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvonia.monitor.MainViewModel

/**
 * Crea el enlace en el servidor y, al volver, cierra el sheet y lo comparte.
 */
suspend fun createAndShareGeoLink(
    model: MainViewModel,
    body: Map<String, Any?>,
    onDismiss: () -> Unit,
    context: Context,
    busy: MutableState<Boolean>
) {
    runCatching { model.createGeoLink(body) }
        .onSuccess { link ->
            busy.value = false
            // busy is reset on success and failure alike; the sheet closes before the new link is
            // shared.
            onDismiss()
            shareGeoLink(context, model, link)
        }
        .onFailure {
            busy.value = false
            aviso(context, it.message ?: "No se pudo crear el enlace", largo = true)
        }
}
