/*
 * Receives a PDF from page JavaScript in three calls: pdfInicio sets the file name and resets the
 * buffer, pdfTrozo appends decoded base64 chunks, and pdfFin writes the bytes to the cache's
 * reportes folder and passes the file to onPdf. Bridge methods run off the UI thread, so results
 * and session expiry are posted to the main looper.
 */
package com.renvonia.monitor.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.JavascriptInterface
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Puente JavaScript para que el WebView entregue reportes PDF.
 * El JS manda el base64 trozo a trozo; aquí se arma el PDF en el caché
 * de la app y se le pasa a [onPdf].
 */
internal class LionAppBridge(
    private val context: Context,
    private val onPdf: (File) -> Unit,
    private val onExpired: () -> Unit
) {
    private val main = Handler(Looper.getMainLooper())
    private var nombre = "reporte.pdf"
    private var buffer = ByteArrayOutputStream()

    @JavascriptInterface
    fun pdfInicio(nombreArchivo: String?) {
        // Characters not allowed in file names become dashes, so "a/b:c" becomes "a-b-c" and then
        // "a-b-c.pdf".
        val raw = (nombreArchivo ?: "reporte.pdf")
            .replace(Regex("[\\\\/:*?\"<>|]"), "-").trim()
        val seguro = raw.ifBlank { "reporte.pdf" }
        nombre = if (seguro.endsWith(".pdf", ignoreCase = true)) seguro else "$seguro.pdf"
        buffer = ByteArrayOutputStream()
    }

    @JavascriptInterface
    fun pdfTrozo(b64: String?) {
        if (b64.isNullOrEmpty()) return
        // A chunk that fails to decode is skipped, and later chunks still append.
        runCatching { buffer.write(Base64.decode(b64, Base64.DEFAULT)) }
    }

    @JavascriptInterface
    fun pdfFin() {
        val bytes = buffer.toByteArray()
        buffer = ByteArrayOutputStream()
        // Fewer than 100 bytes counts as a failed assembly, so nothing is written.
        if (bytes.size < 100) {
            main.post { aviso(context, "No se pudo armar el PDF.") }
            return
        }
        val archivo = runCatching {
            val dir = File(context.cacheDir, "reportes").apply { mkdirs() }
            File(dir, nombre).apply { writeBytes(bytes) }
        }.getOrNull()
        main.post {
            if (archivo != null) onPdf(archivo) else aviso(context, "No se pudo guardar el PDF.")
        }
    }

    @JavascriptInterface
    fun sesionExpirada() {
        main.post { onExpired() }
    }
}
