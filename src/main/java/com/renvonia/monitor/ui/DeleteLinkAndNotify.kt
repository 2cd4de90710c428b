package com.renvonia.monitor.ui

import android.content.Context
import com.renvonia.monitor.MainViewModel
import com.renvonia.monitor.data.GeoLink

/** Borra el enlace en el servidor y avisa el resultado. */
suspend fun deleteLinkAndNotify(model: MainViewModel, link: GeoLink, context: Context) {
    // Any thrown exception becomes an error notice; a null message falls back to fixed text.
    runCatching { model.deleteGeoLink(link.id) }
        .onSuccess { aviso(context, "Enlace eliminado") }
        .onFailure { aviso(context, it.message ?: "No se pudo eliminar", largo = true) }
}
