/*
 * Shows a bottom sheet with one vehicle's live details, lets the user request an engine cutoff or
 * restore, and opens turn-by-turn navigation to the vehicle. VehicleDetailSheet re-reads the
 * vehicle from the view model's list on each recomposition so position updates appear, and falls
 * back to the snapshot the caller passed in. The action buttons only set pendingCutoff. The
 * confirmation dialog then calls vm.cutoff and clears it. DetailRow draws each label/value pair,
 * and openVehicleNavigation tries a navigation URI before falling back to a web directions URL.
 */
package com.renvonia.monitor.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvonia.monitor.MainViewModel
import com.renvonia.monitor.data.Vehicle
import com.renvonia.monitor.data.vehicleState
import com.renvonia.monitor.ui.theme.LionButton
import com.renvonia.monitor.ui.theme.LocalLion
import com.renvonia.monitor.ui.theme.StateChip
import com.renvonia.monitor.ui.theme.StateRing

/** Vehicle detail: state ring, data table and cutoff actions with confirmation. */
@Composable
fun VehicleDetailSheet(vm: MainViewModel, vehicle: Vehicle, onClose: () -> Unit) {
    val c = LocalLion.current
    val tick = vm.liveTick // recompose with position updates
    // Looks up the newest copy by id. If the vehicle has left the list, the caller's snapshot is
    // shown instead, so the sheet never goes blank.
    val v = vm.vehicles.firstOrNull { it.id == vehicle.id } ?: vehicle
    val state = vehicleState(v)
    val context = LocalContext.current

    // A null value means no dialog is open. The Boolean chosen by a button is held here until the
    // user confirms or dismisses.
    var pendingCutoff by remember { mutableStateOf<Boolean?>(null) } // true=cut, false=restore
    // A missing cutoff state counts as "off". That enables the cut button and shows "Normal" in
    // the table.
    val mode = v.device.outputCutoffState ?: "off"

    ModalBottomSheet(onDismissRequest = onClose, containerColor = c.panel) {
        Column(Modifier.padding(horizontal = 22.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StateRing(state, v.heading, size = 44.dp)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(v.name, color = c.ink, fontSize = 19.sp, fontWeight = FontWeight.Black)
                    Row(Modifier.padding(top = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                        StateChip(state)
                        // The plate appears only when it is non-null and not blank. The spacer
                        // sits inside the let, so no gap is left when there is no plate.
                        v.device.plate?.takeIf { it.isNotBlank() }?.let {
                            Spacer(Modifier.width(8.dp))
                            Text(it, color = c.muted, fontSize = 12.5.sp)
                        }
                    }
                }
            }

            Spacer(Modifier.height(14.dp))
            DetailRow("IMEI", v.imei)
            DetailRow("Modelo", v.device.model ?: "GPS 303")
            // toInt truncates rather than rounds, so 9.9 is shown as 9 km/h.
            DetailRow("Velocidad", "${v.speed.toInt()} km/h")
            DetailRow("Ignición", if (v.acc) "Encendida" else "Apagada")
            // A missing odometer shows as 0.00 km. The format uses the default locale, so the
            // decimal separator may be a comma.
            DetailRow("Odómetro", "%.2f km".format(v.device.odometer ?: 0.0))
            // Both lat and lng must be present. If either is null, the row shows "--".
            val coords = if (v.lat != null && v.lng != null) "%.5f, %.5f".format(v.lat, v.lng) else "--"
            DetailRow("Coordenadas", coords)
            // Any mode other than the three listed, including "off" and unknown values, reads as
            // Normal.
            DetailRow(
                "Corte de motor",
                when (mode) {
                    "on" -> "Motor cortado"
                    "pending_on" -> "Cortando (esperando GPS)…"
                    "pending_off" -> "Restaurando (esperando GPS)…"
                    else -> "Normal"
                }
            )

            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // A cut can only start from "off". Both pending states disable it, so a second
                // order cannot be queued from this sheet.
                LionButton(
                    text = "Apagar motor",
                    onClick = { pendingCutoff = true },
                    danger = true,
                    enabled = mode == "off",
                    modifier = Modifier.weight(1f)
                )
                // Restore is enabled while the engine is cut or a cut is pending, so a pending cut
                // can be reversed before it runs. It is disabled during pending_off.
                LionButton(
                    text = "Restaurar",
                    onClick = { pendingCutoff = false },
                    soft = true,
                    enabled = mode == "on" || mode == "pending_on",
                    modifier = Modifier.weight(1f)
                )
            }

            Spacer(Modifier.height(10.dp))
            // The click handler checks lat and lng again with let because they are nullable
            // properties of v, even though the button is already disabled when either one is null.
            LionButton(
                text = "Ir al vehículo",
                onClick = {
                    v.lat?.let { lat ->
                        v.lng?.let { lng -> openVehicleNavigation(context, lat, lng) }
                    }
                },
                enabled = v.lat != null && v.lng != null,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(28.dp))
        }
    }

    // The dialog sits outside the sheet and is shown whenever pendingCutoff is non-null. Its value
    // decides the title, the text and which order is sent.
    pendingCutoff?.let { cut ->
        AlertDialog(
            onDismissRequest = { pendingCutoff = null },
            confirmButton = {
                TextButton(onClick = {
                    vm.cutoff(v.id, cut) {}
                    pendingCutoff = null
                }) { Text("Confirmar") }
            },
            dismissButton = {
                TextButton(onClick = { pendingCutoff = null }) { Text("Cancelar") }
            },
            title = { Text(if (cut) "¿Apagar el motor?" else "¿Restaurar el motor?", fontWeight = FontWeight.Black) },
            text = {
                Text(
                    if (cut) "Se enviará la orden de corte al GPS por internet. " +
                        "Por seguridad, el corte solo se ejecuta con el vehículo a menos de 10 km/h."
                    else "Se enviará la orden de restauración al GPS por internet en cuanto el equipo reporte."
                )
            },
            containerColor = c.panel
        )
    }
}

/**
 * FLAG_ACTIVITY_NEW_TASK lets this start an activity from any Context, not only an Activity.
 */
fun openVehicleNavigation(context: Context, lat: Double, lng: Double) {
    val navigationIntent = Intent(
        Intent.ACTION_VIEW,
        Uri.parse("google.navigation:q=$lat,$lng")
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(navigationIntent)
    } catch (_: ActivityNotFoundException) {
        val maps = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://www.google.com/maps/dir/?api=1&destination=$lat,$lng")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The second attempt catches every Exception, so a failure here leaves the screen
        // unchanged.
        try {
            context.startActivity(maps)
        } catch (_: Exception) {
            // No app can open the route; nothing happens.
        }
    }
}

/**
 * Each row shows an uppercased muted label above a bold value and a divider. It is padded 5dp
 * above and below, with 5dp more before the divider.
 */
@Composable
private fun DetailRow(label: String, value: String) {
    val c = LocalLion.current
    Column(Modifier.padding(vertical = 5.dp)) {
        Text(
            label.uppercase(),
            color = c.muted,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.4.sp
        )
        Text(value, color = c.ink, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(5.dp))
        HorizontalDivider(color = c.line)
    }
}
