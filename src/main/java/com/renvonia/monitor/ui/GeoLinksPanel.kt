/*
 * Compose screens for the public GPS share links held by MainViewModel: a panel that lists them
 * and a bottom sheet that creates one. GeoLinksPanel loads the links once, renders each with
 * GeoLinkCard, and routes the share and copy buttons to shareGeoLink and copyGeoLink. Deleting a
 * link goes through a confirmation dialog before vm.deleteGeoLink is called. ShareLinkSheet
 * collects the vehicle, live-or-history mode, duration or period, options and note into a map for
 * vm.createGeoLink, then opens the system share chooser with the returned link. Failures from
 * view-model calls are caught and shown as toasts through aviso.
 */
package com.renvonia.monitor.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvonia.monitor.MainViewModel
import com.renvonia.monitor.data.GeoLink
import com.renvonia.monitor.data.Period
import com.renvonia.monitor.data.Vehicle
import com.renvonia.monitor.data.parseIso
import com.renvonia.monitor.data.vehicleState
import com.renvonia.monitor.ui.theme.GlassCard
import com.renvonia.monitor.ui.theme.LionButton
import com.renvonia.monitor.ui.theme.LionChip
import com.renvonia.monitor.ui.theme.LionColors
import com.renvonia.monitor.ui.theme.PanelHeader
import com.renvonia.monitor.ui.theme.StateRing
import com.renvonia.monitor.ui.theme.LocalLion
import com.renvonia.monitor.ui.theme.NunitoSans
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/** Panel “Comparte GPS”: lista de enlaces públicos y botón para crear uno nuevo. */
@Composable
fun ColumnScope.GeoLinksPanel(vm: MainViewModel, onClose: () -> Unit, onNew: () -> Unit) {
    val lion = LocalLion.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts true so the spinner shows until the first load attempt ends, whether it succeeds or
    // fails.
    var loading by remember { mutableStateOf(true) }
    // The link awaiting confirmation; any non-null value shows the delete dialog below, and
    // setting it back to null hides it.
    var confirmDelete by remember { mutableStateOf<GeoLink?>(null) }
    // Keyed on Unit, so the load runs once when the panel enters composition, not on every
    // recomposition. loading is cleared after both success and failure, so a failed load with no
    // cached links falls through to the empty message.
    LaunchedEffect(Unit) {
        try { vm.loadGeoLinks() } catch (e: Throwable) {
            aviso(context, e.message ?: "No se pudieron cargar los enlaces", true)
        }
        loading = false
    }
    PanelHeader("Comparte GPS", onClose)
    Text(
        "Comparte la ubicación en vivo o un recorrido con quien quieras, sin que tenga cuenta.",
        color = lion.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 16.dp),
    )
    // At most one branch shows. When loading is false and links exist, neither branch renders, and
    // only the list below shows content.
    when {
        loading -> Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = lion.accent)
        }
        vm.geoLinks.isEmpty() -> Text(
            "Todavía no hay enlaces. Crea uno desde la ficha de un vehículo (Compartir) o con el botón de abajo.",
            color = lion.muted, fontSize = 13.sp,
            modifier = Modifier.padding(16.dp),
        )
    }
    // The list is composed even while loading, so links already in vm.geoLinks appear under the
    // spinner. weight(1f) gives it the remaining height of the ColumnScope and keeps the button
    // row pinned below it.
    LazyColumn(
        modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keying by id keeps each card tied to its link when the list changes, for example after a
        // delete. LazyColumn requires the ids to be unique.
        items(vm.geoLinks, key = { it.id }) { link ->
            GeoLinkCard(
                link = link,
                onShare = { shareGeoLink(context, vm, link) },
                onCopy = { copyGeoLink(context, vm, link) },
                onDelete = { confirmDelete = link },
            )
        }
        item { Spacer(Modifier.height(8.dp)) }
    }
    Row(Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, top = 4.dp, bottom = 14.dp)) {
        LionButton("Nuevo enlace", onNew, Modifier.weight(1f))
    }
    // Confirm clears confirmDelete before launching, so the dialog closes at once while the
    // coroutine works on the captured link.
    confirmDelete?.let { link ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            containerColor = lion.panel,
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = null
                    scope.launch {
                        // Runs in the composition's scope, so leaving the panel cancels a pending
                        // delete. The success toast is shown only if deleteGeoLink returns without
                        // throwing.
                        try { vm.deleteGeoLink(link.id); aviso(context, "Enlace eliminado") }
                        catch (e: Throwable) { aviso(context, e.message ?: "No se pudo eliminar", true) }
                    }
                }) { Text("ELIMINAR", color = lion.red, fontWeight = FontWeight.Black) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text("CANCELAR") } },
            title = { Text("¿Eliminar enlace?") },
            text = { Text("Quien lo tenga dejará de ver la ubicación de ${link.vehicleName ?: "este vehículo"}.") },
        )
    }
}

/**
 * Shows the vehicle name, a mode-specific subtitle, an optional description and a status badge.
 * Share and copy are disabled once the link has expired, but delete always stays enabled.
 */
@Composable
internal fun GeoLinkCard(
    link: GeoLink,
    onShare: () -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
) {
    val lion = LocalLion.current
    val expired = geoLinkExpired(link)
    // Any mode other than "history" counts as live, including null or unknown values.
    val live = link.mode != "history"
    GlassCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(link.vehicleName ?: "Vehículo", color = lion.ink, fontSize = 14.sp,
                        fontWeight = FontWeight.Black, maxLines = 1)
                    // For example, a live link without expiresAt reads "En vivo · sin
                    // vencimiento". A history link with a missing or unparseable range end reads
                    // "Recorrido · 17/5 8:42 p. m. → --".
                    val sub = if (live) "En vivo · ${link.expiresAt?.let { "hasta ${cuando(it)}" } ?: "sin vencimiento"}"
                    else "Recorrido · ${cuando(link.rangeStart)} → ${cuando(link.rangeEnd)}"
                    Text(sub, color = lion.muted, fontSize = 12.sp, maxLines = 2)
                    if (!link.description.isNullOrBlank())
                        Text(link.description, color = lion.muted, fontSize = 11.5.sp, maxLines = 1)
                }
                Spacer(Modifier.width(8.dp))
                // The badge colour is chosen in priority order: expired, then live, then history.
                // The dark theme uses a strong 0.82 alpha fill, while the light theme uses a faint
                // 0.18 tint.
                Box(
                    modifier = Modifier.clip(CircleShape).background(
                        (if (expired) lion.muted else if (live) lion.green else lion.accent)
                            .copy(alpha = if (lion.isDark) 0.82f else 0.18f)
                    ).padding(horizontal = 9.dp, vertical = 3.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        when { expired -> "Vencido"; live -> "En vivo"; else -> "Recorrido" },
                        color = if (lion.isDark) {
                            // On the dark fill, text is white except for expired badges, which use
                            // the background colour. On the light tint, the text takes the same
                            // colour as the fill.
                            if (expired) lion.bg else Color.White
                        } else {
                            if (expired) lion.muted else if (live) lion.green else lion.accent
                        },
                        fontSize = 11.sp, fontWeight = FontWeight.ExtraBold,
                    )
                }
            }
            Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LionButton("Compartir", onShare, Modifier.weight(1.2f), enabled = !expired)
                LionButton("Copiar", onCopy, Modifier.weight(1f), enabled = !expired, soft = true)
                LionButton("Eliminar", onDelete, Modifier.weight(1f), danger = true)
            }
        }
    }
}

// ───────────────────────── Crear enlace (bottom sheet) ────────────────────

/** Duraciones habituales para un enlace en vivo. `horas == null` = sin vencimiento. */
private data class Duracion(val label: String, val horas: Int?)
/**
 * ShareLinkSheet picks index 3 (24 h) as its default, so reordering this list changes the
 * preselected duration. A null horas leaves expires_at out of the request.
 */
private val DURACIONES = listOf(
    Duracion("1 h", 1), Duracion("4 h", 4), Duracion("12 h", 12),
    Duracion("24 h", 24), Duracion("Sin límite", null),
)

/**
 * Hoja para crear un enlace público. Si [preselected] viene, queda fijo el vehículo;
 * si no, el usuario elige uno de [vehicles].
 */
@Composable
fun ShareLinkSheet(
    vm: MainViewModel,
    vehicles: List<Vehicle>,
    preselected: Vehicle?,
    onDismiss: () -> Unit,
) {
    val lion = LocalLion.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    /**
     * remember has no keys, so a later change to preselected or vehicles does not reset the
     * choice. With no preselected vehicle and an empty list, vehicle is null and the create button
     * stays disabled.
     */
    var vehicle by remember { mutableStateOf(preselected ?: vehicles.firstOrNull()) }
    var isLive by remember { mutableStateOf(true) }
    /**
     * Duracion is a data class, so the chip check duration == d compares label and hours, not
     * identity.
     */
    var duration by remember { mutableStateOf(DURACIONES[3]) }   // 24 h por defecto
    var period by remember { mutableStateOf(PeriodChoice.of(Period.TODAY)) }
    var showSpeed by remember { mutableStateOf(true) }
    var allowNav by remember { mutableStateOf(true) }
    var nota by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = lion.panel) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
            Text("COMPARTIR UBICACIÓN", color = lion.accent, fontSize = 10.5.sp,
                fontWeight = FontWeight.Black, letterSpacing = 1.2.sp)
            Text("Crear enlace", color = lion.ink, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Text("Quien reciba el enlace verá el mapa sin necesidad de cuenta.",
                color = lion.muted, fontSize = 12.5.sp, modifier = Modifier.padding(top = 2.dp, bottom = 12.dp))

            // ── Vehículo ──
            Text("VEHÍCULO", color = lion.muted, fontSize = 10.5.sp,
                fontWeight = FontWeight.Black, letterSpacing = 1.sp)
            // A preselected vehicle is shown fixed, with no chips, so the vehicle state can never
            // differ from it.
            if (preselected != null) {
                Row(Modifier.padding(top = 6.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    StateRing(vehicleState(preselected), preselected.heading, 30.dp)
                    Spacer(Modifier.width(9.dp))
                    Text(preselected.name, color = lion.ink, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                }
            } else {
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top = 6.dp, bottom = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The selected chip is matched by id rather than by object, so a vehicle
                    // object that is equal by id still shows as selected.
                    vehicles.forEach { v ->
                        LionChip(v.name, vehicle?.id == v.id, { vehicle = v })
                    }
                }
            }

            // ── Contenido: en vivo o recorrido ──
            Text("QUÉ COMPARTIR", color = lion.muted, fontSize = 10.5.sp,
                fontWeight = FontWeight.Black, letterSpacing = 1.sp)
            Row(Modifier.padding(top = 6.dp, bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                LionChip("Ubicación en vivo", isLive, { isLive = true })
                LionChip("Un recorrido", !isLive, { isLive = false })
            }

            // Only the duration chips or the period chips are visible at a time. Both selections
            // survive toggling, and only the one matching isLive is sent.
            if (isLive) {
                Text("VÁLIDO DURANTE", color = lion.muted, fontSize = 10.5.sp,
                    fontWeight = FontWeight.Black, letterSpacing = 1.sp)
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top = 6.dp, bottom = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    DURACIONES.forEach { d -> LionChip(d.label, duration == d, { duration = d }) }
                }
            } else {
                Text("PERÍODO DEL RECORRIDO", color = lion.muted, fontSize = 10.5.sp,
                    fontWeight = FontWeight.Black, letterSpacing = 1.sp)
                Column(Modifier.fillMaxWidth().padding(top = 2.dp, bottom = 6.dp).offset(x = (-6).dp)) {
                    PeriodChips(period) { period = it }
                }
            }

            // ── Opciones ──
            OpcionFila("Mostrar la velocidad", showSpeed) { showSpeed = it }
            OpcionFila("Permitir navegar hasta el vehículo", allowNav) { allowNav = it }

            Text("NOTA (OPCIONAL)", color = lion.muted, fontSize = 10.5.sp,
                fontWeight = FontWeight.Black, letterSpacing = 1.sp, modifier = Modifier.padding(top = 8.dp))
            Box(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 14.dp)
                    .clip(RoundedCornerShape(12.dp)).background(lion.panel2)
                    .border(1.5.dp, lion.line, RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The placeholder is drawn under the text field in the same Box and disappears
                // once any character is typed.
                if (nota.isEmpty()) Text("Ej.: para el taller, para mi hermano…", color = lion.muted, fontSize = 13.5.sp)
                // take(120) caps the note at 120 characters, so longer pasted text is cut off. The
                // value is trimmed again when it is sent.
                BasicTextField(
                    value = nota, onValueChange = { nota = it.take(120) },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    cursorBrush = SolidColor(lion.accent),
                    textStyle = TextStyle(color = lion.ink, fontSize = 13.5.sp, fontFamily = NunitoSans),
                )
            }

            // While a request is in flight the button is replaced by a spinner, which prevents a
            // second submission.
            if (busy) Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = lion.accent)
            } else {
                LionButton(
                    "Crear y compartir",
                    onClick = {
                        val v = vehicle ?: return@LionButton
                        busy = true
                        val now = System.currentTimeMillis()
                        val data = mutableMapOf<String, Any>(
                            "device_id" to v.id,
                            "device_ids" to listOf(v.id),
                            "mode" to if (isLive) "live" else "history",
                            "map_style" to "streets",
                            "allow_nav" to allowNav,
                            "show_speed" to showSpeed,
                            "show_driver" to false,
                            "description" to nota.trim(),
                            "valid_from" to Instant.ofEpochMilli(now).toString(),
                        )
                        if (isLive) {
                            // Hours are multiplied as Long, so no Int overflow occurs. For
                            // example, 4 h gives now + 14,400,000 ms. "Sin límite" sends no
                            // expires_at.
                            duration.horas?.let { data["expires_at"] = Instant.ofEpochMilli(now + it * 3_600_000L).toString() }
                        } else {
                            // A history link sends the selected period's bounds and always expires
                            // 365 days after creation: 365 × 86,400,000 = 31,536,000,000 ms.
                            val r = period.range
                            data["range_start"] = Instant.ofEpochMilli(r.startMs).toString()
                            data["range_end"] = Instant.ofEpochMilli(r.endMs).toString()
                            data["expires_at"] = Instant.ofEpochMilli(now + 365L * 86_400_000L).toString()
                        }
                        scope.launch {
                            try {
                                // The share chooser opens with the returned link before the sheet
                                // is dismissed. If any step throws, the sheet stays open and a
                                // long toast shows the error.
                                val link = vm.createGeoLink(data)
                                shareGeoLink(context, vm, link)
                                onDismiss()
                            } catch (e: Throwable) {
                                aviso(context, e.message ?: "No se pudo crear el enlace", true)
                            }
                            // Reached after either path, so a failed request re-enables the button
                            // for another try.
                            busy = false
                        }
                    },
                    enabled = vehicle != null,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/**
 * A labelled switch row. Tapping anywhere on the row sends the inverted value, and the switch
 * itself reports its own new value through the same callback.
 */
@Composable
private fun OpcionFila(texto: String, valor: Boolean, onChange: (Boolean) -> Unit) {
    val lion = LocalLion.current
    Row(
        Modifier.fillMaxWidth().clickable { onChange(!valor) }.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(texto, color = lion.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        Switch(
            checked = valor, onCheckedChange = onChange,
            colors = SwitchDefaults.colors(
                checkedTrackColor = lion.accBtn, checkedThumbColor = lion.accBtnInk,
                uncheckedTrackColor = lion.panel2, uncheckedThumbColor = lion.muted,
                uncheckedBorderColor = lion.line,
            ),
        )
    }
}

// ───────────────────────── Utilidades ─────────────────────────────────────

private val fechaHora = DateTimeFormatter.ofPattern("d/M h:mm a")

/** Fecha corta en español (“17/5 8:42 p. m.”). */
private fun cuando(iso: String?): String {
    // Both a null input and a failed parse, signalled by parseIso returning 0, produce "--".
    if (iso == null) return "--"
    val ms = parseIso(iso)
    if (ms == 0L) return "--"
    // The formatter uses the device's default locale. The text is lowercased and then only the
    // literal "am"/"pm" markers are rewritten, so "17/5 8:42 PM" becomes "17/5 8:42 p. m.".
    return fechaHora.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))
        .lowercase().replace("am", "a. m.").replace("pm", "p. m.")
}

/** Un enlace con fecha de vencimiento ya pasada. */
fun geoLinkExpired(link: GeoLink): Boolean {
    // A link with no expiry never counts as expired. An unparseable date, which parseIso returns
    // as 0, is also treated as not expired.
    val expiresAt = link.expiresAt ?: return false
    val ms = parseIso(expiresAt)
    return ms != 0L && ms < System.currentTimeMillis()
}

/**
 * Builds the message sent through the share sheet. History links describe their time range, and
 * live links mention the expiry only when one is set.
 */
fun geoLinkShareText(vm: MainViewModel, link: GeoLink): String {
    val url = vm.geoLinkUrl(link)
    val nombre = link.vehicleName ?: "vehículo"
    if (link.mode == "history") {
        return "Recorrido de $nombre (${cuando(link.rangeStart)} → ${cuando(link.rangeEnd)}) en Lion GPS:\n$url"
    }
    // Empty when there is no expiry, so the sentence then ends directly after the app name.
    val hasta = link.expiresAt?.let { " (válido hasta ${cuando(it)})" } ?: ""
    return "Ubicación en vivo de $nombre en Lion GPS$hasta:\n$url"
}

/**
 * Sends the text built by geoLinkShareText through the system chooser. FLAG_ACTIVITY_NEW_TASK lets
 * the chooser start from a context that is not an Activity, such as the one captured in the
 * coroutines above.
 */
fun shareGeoLink(context: Context, vm: MainViewModel, link: GeoLink) {
    val intent = Intent(Intent.ACTION_SEND)
    intent.type = "text/plain"
    intent.putExtra(Intent.EXTRA_SUBJECT, "Lion GPS · ${link.vehicleName ?: "vehículo"}")
    intent.putExtra(Intent.EXTRA_TEXT, geoLinkShareText(vm, link))
    context.startActivity(Intent.createChooser(intent, "Compartir enlace").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Toast en el hilo principal, se puede llamar desde cualquier hilo. */
fun aviso(context: Context, texto: String, largo: Boolean = false) {
    // Every call is posted to the main looper, even from the main thread, so the toast appears
    // after the current work finishes. This lets the coroutine error handlers call it from any
    // dispatcher.
    Handler(Looper.getMainLooper()).post {
        Toast.makeText(context, texto, if (largo) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }
}

fun copyGeoLink(context: Context, vm: MainViewModel, link: GeoLink) {
    // Only the bare URL is copied, unlike shareGeoLink, which sends the full descriptive text. The
    // confirmation toast uses the short duration.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("Lion GPS", vm.geoLinkUrl(link)))
    aviso(context, "Enlace copiado")
}
