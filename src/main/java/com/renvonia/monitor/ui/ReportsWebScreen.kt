/*
 * Shows the remote reports panel inside a WebView and links it to native Android UI. The URL
 * carries the app theme and the session token. The WebViewClient keeps panel pages inside the view
 * and hands other links to the system. The WebChromeClient turns JS alert into an aviso notice and
 * JS confirm into a Compose dialog. Those callbacks and the LionApp bridge write Compose state
 * (cargando, error, confirmacion, archivoPdf), and that state drives the overlays and dialogs
 * drawn after the WebView. The single WebView is kept in wv so the Back button, reload and
 * disposal can reach it.
 */
package com.renvonia.monitor.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.renvonia.monitor.MainViewModel
import com.renvonia.monitor.ui.theme.DarkLion
import com.renvonia.monitor.ui.theme.LightLion
import com.renvonia.monitor.ui.theme.LionButton
import com.renvonia.monitor.ui.theme.LocalLion
import java.io.File
import java.net.URLEncoder

/**
 * Reportes remotos: carga la vista de reportes de `/cliente-beta.html` en un
 * WebView, con el tema light/dark de la app y el token de la sesión activa.
 * Los PDF que entrega la web llegan por `LionAppBridge` y se ofrecen en un
 * diálogo nativo para abrir o compartir.
 */
@Composable
fun ReportsWebScreen(vm: MainViewModel, dark: Boolean, onClose: () -> Unit) {
    val colors = LocalLion.current
    val ctx = LocalContext.current
    // cargando starts true so the spinner covers the blank WebView until onPageFinished clears it.
    var cargando by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf(false) }
    // PDF reportes ya generado.
    var archivoPdf by remember { mutableStateOf<File?>(null) }
    // Records whether the last PDF was also copied to Downloads; only the PDF dialog reads it, to
    // choose its text.
    var guardadoPdf by remember { mutableStateOf(false) }
    // Confirmación nativa de confirm() en JS.
    var confirmacion by remember { mutableStateOf<Pair<String, JsResult>?>(null) }
    // WebView unido al botón Atrás y al retiro del compositor.
    var wv by remember { mutableStateOf<WebView?>(null) }

    // URL del panel de reportes con el tema y el token de la sesión.
    val baseUrl = vm.session.baseUrl.trimEnd('/')
    // The token is URL-encoded into the fragment after #t=. A fragment is not sent to the server
    // in the HTTP request, so only page script sees it. A null token gives an empty value. The
    // remember key is dark only, so a theme change rebuilds this string.
    val url = remember(dark) {
        val tema = if (dark) "dark" else "light"
        "$baseUrl/cliente-beta.html?app=reportes&tema=$tema#t=" + URLEncoder.encode(vm.session.token ?: "", "UTF-8")
    }

    // Botón físico Atrás: la web cierra primero su propio modal; si no tiene
    // nada abierto, se cierra la pantalla.
    BackHandler {
        // evaluateJavascript returns BACK_JS's boolean as the JSON text true or false. Any other
        // result closes the screen, including null from a failed script. Example: with the
        // date-range popover open, the script clicks its cancel button, the callback gets true and
        // the screen stays.
        val w = wv
        // After a load error the page may be blank, so Back closes the screen directly without
        // running script.
        if (w != null && !error) {
            w.evaluateJavascript(BACK_JS) { r -> if (r != "true") onClose() }
        } else {
            onClose()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.page)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // Barra superior: volver, título y recargar.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The arrow closes at once, without asking the page to close its own modals first.
            Box(
                modifier = Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onClose),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = colors.ink)
            }
            Spacer(Modifier.width(4.dp))
            Text(
                "Reportes",
                color = colors.ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.weight(1f),
            )
            // Reload clears the error and shows the spinner before calling loadUrl, so the overlay
            // appears before onPageStarted fires.
            Box(
                modifier = Modifier.size(40.dp).clip(CircleShape).clickable {
                    error = false; cargando = true
                    wv?.loadUrl(url)
                },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Refresh, contentDescription = "Recargar", tint = colors.muted) }
        }

        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The factory runs only when the view is first created. The background, settings,
            // bridge and clients therefore keep the values captured then, and recomposition does
            // not rebuild the WebView.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    WebView(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                        // Matching the theme's page color keeps the view from showing the default
                        // white before content paints.
                        setBackgroundColor((if (dark) DarkLion else LightLion).page.toArgb())
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.setSupportMultipleWindows(false)
                        // Pins text zoom at 100 percent, whatever the WebView would otherwise use.
                        settings.textZoom = 100
                        // Appends a marker to the default user agent that requests and page script
                        // can match.
                        settings.userAgentString += " LionGPSApp"
                        val appCtx = ctx.applicationContext
                        // Exposes the bridge to page script as window.LionApp. It receives the
                        // application context, while its callbacks capture ctx. onPdf first sets
                        // guardadoPdf from whether saveToDownloads returned non-null. It then sets
                        // archivoPdf, which opens the PDF dialog. onExpired shows a notice, closes
                        // the screen, then logs out.
                        addJavascriptInterface(
                            LionAppBridge(
                                appCtx,
                                onPdf = { file -> guardadoPdf = ReportPdf.saveToDownloads(ctx, file) != null; archivoPdf = file },
                                onExpired = {
                                    aviso(ctx, "La sesión expiró. Entra de nuevo.", largo = false)
                                    onClose(); vm.logout()
                                },
                            ),
                            "LionApp",
                        )
                        webViewClient = object : WebViewClient() {
                            // Fires for every navigation inside the WebView, including reloads, so
                            // the spinner tracks each load.
                            override fun onPageStarted(view: WebView?, u: String?, favicon: Bitmap?) { cargando = true }
                            override fun onPageFinished(view: WebView?, u: String?) { cargando = false }
                            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                // A null request lets the WebView load normally. Returning false
                                // keeps the navigation in the WebView, while true cancels it.
                                // Example: the panel page with a different query stays inside. Any
                                // other address goes to startActivity, including other pages on
                                // the same server.
                                val raw = request?.url?.toString() ?: return false
                                // Las páginas del panel se quedan dentro del WebView.
                                if (raw.startsWith("$baseUrl/cliente-beta.html")) return false
                                // Un enlace externo se abre en el navegador del sistema, no
                                // dentro del app.
                                runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, request.url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                                // The in-app load is cancelled even when startActivity throws, for
                                // example when no app handles the address, because runCatching
                                // swallows the failure.
                                return true
                            }
                            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceError?) {
                                // Only main-frame failures show the error panel. A failed image or
                                // script inside the page leaves the view as it is.
                                if (request?.isForMainFrame == true) { error = true; cargando = false }
                            }
                        }
                        webChromeClient = object : WebChromeClient() {
                            // confirm() de JS se muestra como diálogo nativo.
                            override fun onJsConfirm(view: WebView?, u: String?, msg: String?, result: JsResult?): Boolean {
                                // With no result object there is nothing to resolve, so returning
                                // false leaves the dialog to the WebView.
                                if (result == null) return false
                                // Returning true makes this code the owner of the result. The
                                // page's confirm() stays blocked until the dialog below calls
                                // confirm or cancel; dismissing the dialog counts as cancel. A
                                // null message becomes a generic question.
                                confirmacion = (msg ?: "¿Continuar?") to result
                                return true
                            }
                            // alert() de JS se muestra como aviso nativo.
                            override fun onJsAlert(view: WebView?, u: String?, msg: String?, result: JsResult?): Boolean {
                                // The alert is confirmed at once, so page script continues without
                                // waiting for the user.
                                aviso(ctx, msg ?: "", largo = false); result?.confirm(); return true
                            }
                        }
                        loadUrl(url)
                        // Publishing the view in wv lets Back, reload, retry and disposal reach
                        // it.
                        wv = this
                    }
                },
            )

            // Box draws later children on top, so this overlay hides the WebView while loading. It
            // is skipped on error so that only the error panel shows.
            if (cargando && !error) {
                Box(modifier = Modifier.fillMaxSize().background(colors.page), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = colors.accent)
                }
            }

            if (error) {
                Column(
                    modifier = Modifier.fillMaxSize().background(colors.page).padding(28.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("No se pudieron cargar los reportes", color = colors.ink, fontWeight = FontWeight.Black, fontSize = 16.sp, textAlign = TextAlign.Center)
                    Text("Revisa tu conexión a internet e inténtalo de nuevo.", color = colors.muted, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 6.dp, bottom = 16.dp))
                    // Does the same as the reload button in the top bar.
                    LionButton("Reintentar", onClick = { error = false; cargando = true; wv?.loadUrl(url) })
                }
            }
        }
    }

    // Al salir de la pantalla se libera el WebView.
    DisposableEffect(Unit) {
        // A WebView must be detached from its parent before destroy(), so the order is: stop
        // loading, drop the bridge, detach, destroy. Clearing wv afterwards keeps later code away
        // from the destroyed view.
        onDispose {
            wv?.let {
                it.stopLoading(); it.removeJavascriptInterface("LionApp")
                (it.parent as? ViewGroup)?.removeView(it)
                it.destroy()
            }
            wv = null
        }
    }

    // Confirmación nativa del confirm() de JS.
    confirmacion?.let { (msg, resultado) ->
        AlertDialog(
            onDismissRequest = { resultado.cancel(); confirmacion = null },
            confirmButton = { TextButton(onClick = { resultado.confirm(); confirmacion = null }) { Text("Aceptar") } },
            dismissButton = { TextButton(onClick = { resultado.cancel(); confirmacion = null }) { Text("Cancelar") } },
            title = null,
            text = { Text(msg, color = colors.ink, fontSize = 14.5.sp) },
            containerColor = colors.panel,
        )
    }

    // PDF de reportes: abrirlo con otra app, cerrar o compartir.
    archivoPdf?.let { archivo ->
        AlertDialog(
            onDismissRequest = { archivoPdf = null },
            confirmButton = {
                TextButton(onClick = {
                    if (!ReportPdf.open(ctx, archivo)) aviso(ctx, "No hay una app para abrir PDF; usa Compartir.", largo = false)
                    archivoPdf = null
                }) { Text("Abrir") }
            },
            dismissButton = {
                Row {
                    // Every button clears archivoPdf, so the dialog shows once per delivered PDF.
                    // Abrir also shows a notice when ReportPdf.open returns false. Closing only
                    // clears the dialog state and does not touch the file.
                    TextButton(onClick = { archivoPdf = null }) { Text("Cerrar") }
                    // Passes the file name without its extension as the third argument, and the
                    // dialog closes whether or not sharing starts.
                    TextButton(onClick = { ReportPdf.share(ctx, archivo, archivo.nameWithoutExtension); archivoPdf = null }) { Text("Compartir") }
                }
            },
            title = { Text("Reporte PDF") },
            text = { Text((if (guardadoPdf) "Se guardó en Descargas / Lion GPS:\n" else "") + archivo.name, color = colors.ink, fontSize = 13.5.sp) },
            containerColor = colors.panel,
        )
    }
}

/**
 * Runs in the page to close its topmost open layer and returns true only if it closed one. It
 * checks the date-range popover first, then the report or schedule form, then an open report.
 * Example: with a form open over a report, the first Back closes the form and clears repEditId,
 * the second closes the report, and the third closes the screen. Any thrown error returns false,
 * so Back then leaves the screen.
 */
private const val BACK_JS = """
(function(){ try {
  var pop = document.getElementById('dateRangePop');
  if (pop && !pop.classList.contains('hidden')) { document.getElementById('drpCancel').click(); return true; }
  var b = window.__beta; if (!b) return false; var s = b.state || {};
  if (s.showReportForm || s.showScheduleForm) { b.setState({ showReportForm: false, showScheduleForm: false, repEditId: null }); return true; }
  if (s.openReportId) { b.setState({ openReportId: null }); return true; }
  return false;
} catch (e) { return false; } })()
"""
