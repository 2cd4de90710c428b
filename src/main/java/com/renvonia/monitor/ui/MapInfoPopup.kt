/*
 * Renders the map popup card for a selected point, showing its title, vehicle name, a
 * reverse-geocoded address, coordinates, a formatted timestamp and any extra label/value rows.
 * MapInfoPopup reads everything from a MapPopupInfo and asks the MainViewModel only for the
 * address. The close button just invokes the caller's onClose. PopupRow lays out each label/value
 * line, and timeText turns the epoch-millisecond time into display text.
 */
package com.renvonia.monitor.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renvonia.monitor.MainViewModel
import com.renvonia.monitor.ui.theme.LocalLion

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Day/month/year with a 12-hour clock and AM/PM marker. It is created once and reused, since
 * DateTimeFormatter is immutable.
 */
private val popupTime = DateTimeFormatter.ofPattern("dd/MM/yyyy h:mm:ss a")

/**
 * Zero or negative milliseconds count as no time and show "--". Otherwise the instant is rendered
 * in the device's default time zone.
 */
private fun timeText(ms: Long): String =
    if (ms <= 0L) "--" else popupTime.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))

/** Popup del mapa: nombre, dirección, lat/lon, fecha/hora y los atributos del punto. */
@Composable
fun MapInfoPopup(vm: MainViewModel, info: MapPopupInfo, onClose: () -> Unit) {
    // Shows "…" until the lookup returns. Keying on lat and lng restarts the lookup when the point
    // changes, while recompositions with the same coordinates keep the last address.
    val address by produceState(initialValue = "…", info.lat, info.lng) {
        value = vm.reverseGeocode(info.lat, info.lng)
    }
    val c = LocalLion.current
    Card(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = c.panel),
        elevation = CardDefaults.cardElevation(8.dp)
    ) {
        Column(Modifier.padding(start = 14.dp, top = 8.dp, end = 8.dp, bottom = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1 lets the title fill the leftover width, keeping the close button at the
                // right edge.
                Text(info.title, modifier = Modifier.weight(1f), color = c.ink,
                    fontWeight = FontWeight.Black, fontSize = 15.sp)
                IconButton(onClick = onClose) {
                    Icon(Icons.Filled.Close, contentDescription = "Cerrar", tint = c.muted)
                }
            }
            Text(info.vehicleName, color = c.ink, fontWeight = FontWeight.Bold, fontSize = 13.5.sp)
            Text("Ubicación recibida por GPS", color = c.muted, fontSize = 11.5.sp)
            Text(address, color = c.ink, fontSize = 12.5.sp)
            Text("%.6f, %.6f".format(info.lat, info.lng), color = c.muted, fontSize = 11.5.sp)
            Spacer(Modifier.width(1.dp))
            HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp), color = c.line)
            // The time row always comes first, then the point's own rows in their iteration order,
            // each pair split into label and value.
            PopupRow("Tiempo", timeText(info.atMs))
            info.rows.forEach { (k, v) -> PopupRow(k, v) }
        }
    }
}

@Composable
private fun PopupRow(label: String, value: String) {
    val c = LocalLion.current
    Row(modifier = Modifier.padding(vertical = 1.dp), verticalAlignment = Alignment.Top) {
        // A fixed 110 dp label column lines values up across all rows.
        Text(label, color = c.muted, fontSize = 12.5.sp, modifier = Modifier.width(110.dp))
        Text(value, color = c.ink, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
    }
}
