/*
 * Renders the vehicle data sub-view. It shows a scrollable column with up to three scheduled
 * maintenance cards, then the plate, insurance and license sections, with a button row below.
 * VehicleDataPanel reads the current vehicle from the view model and loads maintenance tasks once
 * per vehicle id. It also keeps the form fields as local state, seeded from the vehicle's device.
 * Campo and CampoFecha each show either a read-only value or an editor, depending on the shared
 * editing flag, and pass changes back through callbacks. Saving turns the fields into a map of
 * strings or nulls, sends it to the view model in a coroutine and reports the result with a toast.
 */
package com.renvonia.monitor.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.runtime.rememberCoroutineScope
import com.renvonia.monitor.MainViewModel
import com.renvonia.monitor.data.MaintenanceTask
import com.renvonia.monitor.data.Vehicle
import com.renvonia.monitor.ui.theme.GlassCard
import com.renvonia.monitor.ui.theme.LightLion
import com.renvonia.monitor.ui.theme.LionButton
import com.renvonia.monitor.ui.theme.LocalLion
import com.renvonia.monitor.ui.theme.NunitoSans
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.launch

/**
 * Display format for dates, used both in read mode and inside the date editor box. A formatter is
 * immutable, so this one shared instance serves every recomposition.
 */
private val fechaCorta = DateTimeFormatter.ofPattern("dd/MM/yyyy")
/**
 * Zone that defines "today" for expiry counting and the picker's default date, so the day boundary
 * follows this zone rather than the device's.
 */
private val ZONA = ZoneId.of("America/La_Paz")

/** Convierte 'AAAA-MM-DD' (o un ISO con hora) a LocalDate, o null si falta o no se puede leer. */
private fun fechaDe(iso: String?): LocalDate? {
    // Only the first ten characters are parsed, so a timestamp with a time part keeps just its
    // yyyy-MM-dd prefix. A shorter or malformed value makes parse throw, and the result is null.
    val parte = iso?.take(10) ?: return null
    return try { LocalDate.parse(parte) } catch (_: Throwable) { null }
}

/** Píldora con el estado de vencimiento de una fecha. Verde = vigente (> 30 días),
 *  ámbar = por vencer (≤ 30 días), rojo = vencido o vence hoy. */
@Composable
private fun EstadoVencimiento(fecha: LocalDate?) {
    // No date means no pill at all, so an empty field shows only the dash.
    if (fecha == null) return
    val c = LocalLion.current
    // Signed whole days from today to the expiry date, negative once it has passed. For example,
    // 31 days ahead gives green and 30 gives amber. 0 gives red "Vence hoy", and -1 gives "Vencido
    // hace 1 día" in the singular.
    val dias = ChronoUnit.DAYS.between(LocalDate.now(ZONA), fecha)
    val (txt, color) = when {
        dias < 0   -> "Vencido hace ${-dias} día${if (dias == -1L) "" else "s"}" to c.red
        dias == 0L -> "Vence hoy" to c.red
        dias <= 30 -> "Vence en $dias día${if (dias == 1L) "" else "s"}" to c.amber
        else       -> "Vigente · faltan $dias días" to c.green
    }
    // In the dark theme the pill is nearly opaque and the text white, except amber, which takes
    // the light theme's ink for contrast. In the light theme the pill is a faint tint and the text
    // takes the full colour.
    Box(
        Modifier.clip(CircleShape)
            .background(color.copy(alpha = if (c.isDark) 0.85f else 0.18f))
            .padding(horizontal = 9.dp, vertical = 3.dp),
    ) {
        Text(
            txt,
            color = if (c.isDark) (if (color == c.amber) LightLion.ink else Color.White) else color,
            fontSize = 11.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

/** Etiqueta de sección. */
@Composable
private fun Rotulo(texto: String) {
    val c = LocalLion.current
    // The label is uppercased when drawn, so callers pass it in normal case.
    Text(
        texto.uppercase(), color = c.muted, fontSize = 10.5.sp,
        fontWeight = FontWeight.Black, letterSpacing = 1.sp,
        modifier = Modifier.padding(start = 4.dp, top = 12.dp, bottom = 5.dp),
    )
}

/** Fila etiqueta + valor/campo de texto. En modo lectura muestra el valor; en modo
 *  edición un campo. Reutilizada también por la placa. */
@Composable
private fun Campo(
    etiqueta: String,
    valor: String,
    editando: Boolean,
    onCambio: (String) -> Unit,
    pista: String = "",
) {
    val c = LocalLion.current
    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 112dp label width keeps the values of stacked rows aligned in one column.
        Text(
            etiqueta, color = c.muted, fontSize = 12.5.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.width(112.dp),
        )
        if (!editando) {
            // Blank values show a dash in read mode, so the row never looks empty.
            Text(
                valor.ifBlank { "—" }, color = c.ink, fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f),
            )
        } else {
            Box(
                Modifier.weight(1f)
                    .clip(RoundedCornerShape(10.dp)).background(c.panel2)
                    .border(1.5.dp, c.line, RoundedCornerShape(10.dp))
                    .padding(horizontal = 10.dp, vertical = 9.dp),
            ) {
                // BasicTextField has no placeholder of its own. The hint is drawn underneath it in
                // the same Box, and only while the value is empty.
                if (valor.isEmpty()) {
                    Text(
                        pista, color = c.muted, fontSize = 13.5.sp,
                    )
                }
                BasicTextField(
                    value = valor, onValueChange = onCambio,
                    textStyle = TextStyle(c.ink, 14.sp, FontWeight.ExtraBold, fontFamily = NunitoSans),
                    singleLine = true, cursorBrush = SolidColor(c.accent),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/** Fila etiqueta + FECHA. En lectura muestra 'DD/MM/AAAA' + píldora de vencimiento;
 *  en edición abre un DatePicker Material 3. */
@Composable
private fun CampoFecha(
    etiqueta: String,
    fecha: LocalDate?,
    editando: Boolean,
    onCambio: (LocalDate?) -> Unit,
) {
    val c = LocalLion.current
    // Dialog visibility is local to this row, so each date field opens its own picker.
    var mostrarPicker by remember { mutableStateOf(false) }

    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            etiqueta, color = c.muted, fontSize = 12.5.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.width(112.dp),
        )
        if (!editando) {
            Text(
                fecha?.format(fechaCorta) ?: "—", color = c.ink, fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            Spacer(Modifier.width(8.dp))
            EstadoVencimiento(fecha)
        } else {
            // The whole box is tappable and opens the picker.
            Row(
                Modifier.weight(1f)
                    .clip(RoundedCornerShape(10.dp)).background(c.panel2)
                    .border(1.5.dp, c.line, RoundedCornerShape(10.dp))
                    .clickable { mostrarPicker = true }
                    .padding(horizontal = 10.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.DateRange, null,
                    Modifier.size(16.dp), tint = c.accent)
                Spacer(Modifier.width(7.dp))
                Text(
                    fecha?.format(fechaCorta) ?: "Elegir fecha",
                    color = if (fecha == null) c.muted else c.ink,
                    fontSize = 14.sp, fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.weight(1f),
                )
                // The cross clears the date to null, which the save step then sends as a null
                // field.
                if (fecha != null) {
                    Text(
                        "✕", color = c.muted, fontSize = 13.sp,
                        fontWeight = FontWeight.Black,
                        modifier = Modifier.clickable { onCambio(null) }
                            .padding(horizontal = 4.dp),
                    )
                }
            }
        }
    }

    if (mostrarPicker) {
        // The Material 3 picker works in UTC milliseconds at midnight, so the LocalDate is
        // converted at UTC start of day. A local zone could shift it by one day. With no date set
        // yet, the picker opens on today in the La Paz zone.
        val estado = rememberDatePickerState(
            initialSelectedDateMillis = (fecha ?: LocalDate.now(ZONA)).atStartOfDay(ZoneOffset.UTC)
                .toInstant().toEpochMilli(),
        )
        // Confirm converts back with UTC too, so the chosen calendar day round-trips unchanged. If
        // nothing is selected, the date is left as it was and the dialog just closes.
        DatePickerDialog(
            onDismissRequest = { mostrarPicker = false },
            confirmButton = {
                TextButton(onClick = {
                    estado.selectedDateMillis?.let { ms ->
                        onCambio(Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate())
                    }
                    mostrarPicker = false
                }) { Text("Aplicar") }
            },
            dismissButton = {
                TextButton(onClick = { mostrarPicker = false }) { Text("Cancelar") }
            },
        ) { DatePicker(state = estado, showModeToggle = false) }
    }
}

/** Tarjeta de un mantenimiento programado: pastilla de estado, meta y km para vencer. */
@Composable
private fun TarjetaMantenimiento(t: MaintenanceTask) {
    val c = LocalLion.current
    // Only "expired" and "pending" get their own colour. Any other status, including null, is
    // shown as scheduled.
    val (estado, color) = when (t.status) {
        "expired" -> "Vencido" to c.red
        "pending" -> "Vence pronto" to c.amber
        else -> "Programado" to c.accBtn
    }
    GlassCard(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(34.dp).clip(RoundedCornerShape(10.dp)).background(c.accSoft),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Build, null, Modifier.size(18.dp), tint = c.accent)
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    t.name ?: "Mantenimiento", color = c.ink, fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold, maxLines = 1,
                )
                // Read into locals, so the null checks below cover exactly the values used in the
                // subtraction.
                val dueOdo = t.dueOdometerKm; val odo = t.currentOdometerKm
                val extra = if (t.byOdometer == true && dueOdo != null && odo != null) {
                    // Remaining km: positive means the target is still ahead, negative means it is
                    // overdue. For example, due 15000 with 2655 current gives r = 12345. In a
                    // comma-grouping locale "%,d" formats that as "12,345", and the replace turns
                    // it into "12.345".
                    val r = (dueOdo - odo).toLong()
                    (if (r >= 0) " · faltan %,d km".format(r) else " · pasado por %,d km".format(-r))
                        .replace(',', '.')
                } else ""
                // A missing target shows "--". The extra part is empty unless the task is tracked
                // by odometer and both readings are present.
                Text(
                    "Meta: ${t.target ?: "--"}$extra",
                    color = c.muted, fontSize = 12.sp,
                )
            }
            // Same pill colouring as EstadoVencimiento, including dark ink on amber in the dark
            // theme.
            Box(
                Modifier.clip(CircleShape)
                    .background(color.copy(alpha = if (c.isDark) 0.85f else 0.18f))
                    .padding(horizontal = 9.dp, vertical = 3.dp),
            ) {
                Text(
                    estado,
                    color = if (c.isDark) (if (color == c.amber) LightLion.ink else Color.White)
                    else color, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold,
                )
            }
        }
    }
}

// ── Sub-vista «Datos»: ficha del vehículo ───────────────────────────────────
// «Próximo mantenimiento» (hasta 3 tarjetas), «Matrícula» (placa), «Seguro del
// vehículo» (N.º de póliza + vencimiento) y «Licencia de conducir» (N.º de
// licencia + vencimiento). Flujo de edición: «Editar datos» muestra los campos;
// «Cancelar» descarta; «Guardar» los envía al modelo.
@Composable
fun ColumnScope.VehicleDataPanel(
    vm: MainViewModel,
    vehicle: Vehicle,
    onClose: () -> Unit,
    previewTasks: List<MaintenanceTask>? = null,
    previewEditing: Boolean = false,
) {
    val c = LocalLion.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // El vehículo actual del estado; se vuelve a buscar cuando cambia liveTick.
    val veh = remember(vm.liveTick, vehicle.id) {
        // Looks up the fresh copy in the view model's list each time liveTick changes. If the
        // vehicle is no longer listed, the passed-in one is used, so the panel still renders.
        vm.vehicles.firstOrNull { it.id == vehicle.id } ?: vehicle
    }
    // Every form field and its reseeding key comes from this device object.
    val dev = veh.device

    // Mantenimientos programados: se piden al abrir la ficha. Con previewTasks no
    // se consulta nada.
    val maint = remember { mutableStateOf(previewTasks) }
    // Tells a failed load apart from a genuinely empty list; both leave maint holding an empty
    // list.
    var maintFallo by remember { mutableStateOf(false) }
    // This runs once per vehicle id. A null value means the tasks are still loading and shows the
    // spinner. A failed load becomes an empty list, so the spinner never stays forever, and
    // maintFallo says so in place of "no tasks".
    LaunchedEffect(vehicle.id) {
        // In preview the tasks are already set and no request is made.
        if (previewTasks != null) return@LaunchedEffect
        maint.value = runCatching { vm.loadMaintenance(vehicle.id) }
            .also { maintFallo = it.isFailure }.getOrDefault(emptyList())
    }

    // Edición: los campos vivos del formulario, sembrados desde el vehículo.
    var editando by remember { mutableStateOf(previewEditing) }
    // True while a save is in flight. It disables both Cancel and Save, so a second tap cannot
    // start a parallel save.
    var guardando by remember { mutableStateOf(false) }
    // Each field is keyed on its stored value and on editando, so toggling edit mode in either
    // direction reseeds it from the device. Cancel therefore discards typed changes, and a save
    // that refreshes the device also refreshes the fields.
    var placa by remember(dev.plate, editando) { mutableStateOf(dev.plate ?: "") }
    var poliza by remember(dev.insurancePolicy, editando) { mutableStateOf(dev.insurancePolicy ?: "") }
    // Dates are held as LocalDate, parsed with fechaDe, so an unreadable stored date starts out
    // empty.
    var seguroVence by remember(dev.insuranceValidUntil, editando) { mutableStateOf(fechaDe(dev.insuranceValidUntil)) }
    var licencia by remember(dev.licenseNumber, editando) { mutableStateOf(dev.licenseNumber ?: "") }
    var licenciaVence by remember(dev.licenseValidUntil, editando) { mutableStateOf(fechaDe(dev.licenseValidUntil)) }

    // Only this vehicle is passed as an option to the header.
    HistoryHeader(
        this, title = "Datos", movilName = vehicle.name,
        movilOptions = listOf(veh),
        subtitle = "Los mismos datos de Gestión de flotas en el portal",
        onBack = onClose,
    )

    // weight(1f) gives the scrolling content the space left above the button row, keeping the
    // buttons pinned at the bottom.
    Column(
        Modifier.weight(1f).fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp),
    ) {
        Rotulo("Próximo mantenimiento")
        val tareas = maint.value
        // Null means still loading and shows a spinner. Empty shows either the error or the
        // no-tasks message. Otherwise at most the first three tasks are shown, in list order.
        when {
            tareas == null -> Box(
                Modifier.fillMaxWidth().padding(14.dp), contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(Modifier.size(22.dp), color = c.accent, strokeWidth = 2.5.dp)
            }
            tareas.isEmpty() -> Text(
                if (maintFallo) "No se pudieron cargar los mantenimientos."
                else "Sin mantenimientos programados. Se crean en el portal: Gestión de flotas › Mantenimiento.",
                color = c.muted, fontSize = 12.5.sp,
                modifier = Modifier.padding(start = 4.dp, bottom = 2.dp),
            )
            else -> Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                tareas.take(3).forEach { TarjetaMantenimiento(it) }
            }
        }

        Rotulo("Matrícula")
        GlassCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
                // The plate is uppercased on every keystroke and again on save.
                Campo("Matrícula", placa, editando, { placa = it.uppercase() }, pista = "A123456")
            }
        }

        Rotulo("Seguro del vehículo")
        GlassCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
                Campo("N.º de póliza", poliza, editando, { poliza = it }, pista = "Número de póliza")
                CampoFecha("Vence", seguroVence, editando, { seguroVence = it })
            }
        }

        Rotulo("Licencia de conducir")
        GlassCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
                Campo("N.º de licencia", licencia, editando, { licencia = it }, pista = "Número de licencia")
                CampoFecha("Vence", licenciaVence, editando, { licenciaVence = it })
            }
        }

        Text(
            "Lion GPS avisa por correo 30, 15, 10 y 5 días antes de que venzan " +
                "el seguro o la licencia, y a diario cuando ya vencieron.",
            color = c.muted, fontSize = 11.5.sp, lineHeight = 16.sp,
            modifier = Modifier.padding(start = 4.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
        )
    }

    // Botonera: en lectura un solo «Editar datos»; en edición «Cancelar» + «Guardar».
    Row(
        Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, top = 6.dp, bottom = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (!editando) {
            // Entering edit mode changes the key of every field, so each is reseeded from the
            // current device values.
            LionButton("Editar datos", { editando = true }, Modifier.weight(1f))
        } else {
            // Cancel only leaves edit mode; the key change reseeds the fields, which discards the
            // edits. It is disabled during a save.
            LionButton(
                "Cancelar", { editando = false }, Modifier.weight(1f),
                soft = true, enabled = !guardando,
            )
            LionButton(
                if (guardando) "Guardando…" else "Guardar",
                {
                    // Set before launching, so the buttons are disabled from the first frame after
                    // the tap.
                    guardando = true
                    scope.launch {
                        // Trimmed blanks become null. Dates go out as ISO yyyy-MM-dd through
                        // LocalDate.toString, the same form fechaDe reads back. The linked map
                        // keeps these keys in the order written.
                        val campos = linkedMapOf<String, String?>(
                            "plate" to placa.trim().uppercase().ifBlank { null },
                            "insurance_policy" to poliza.trim().ifBlank { null },
                            "insurance_valid_until" to seguroVence?.toString(),
                            "license_number" to licencia.trim().ifBlank { null },
                            "license_valid_until" to licenciaVence?.toString(),
                        )
                        // Any exception from the save is caught, and its message goes into the
                        // toast; a null message prints as "null".
                        val (ok, motivo) = runCatching { vm.saveVehicleData(vehicle.id, campos) }
                            .let { it.isSuccess to it.exceptionOrNull()?.message }
                        // Cleared on both outcomes. On failure, edit mode stays on, so the typed
                        // values remain for another try.
                        guardando = false
                        // Si se guardó, vuelve a la vista de solo lectura.
                        if (ok) editando = false
                        Toast.makeText(
                            ctx,
                            if (ok) "Datos del vehículo guardados" else "Error al guardar: $motivo",
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                },
                Modifier.weight(1f), enabled = !guardando,
            )
        }
    }
    Spacer(Modifier.height(0.dp))
}
