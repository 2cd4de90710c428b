package com.renvonia.monitor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvonia.monitor.data.NotificationItem
import com.renvonia.monitor.data.eventTextWithoutVehicle
import com.renvonia.monitor.data.parseIso
import com.renvonia.monitor.ui.theme.GlassCard
import com.renvonia.monitor.ui.theme.LocalLion
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val horaAlerta = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")

/** Tarjeta de una alerta: el mensaje sin el nombre del vehículo, el vehículo, la hora y la dirección. */
@Composable
fun NotificationCard(item: NotificationItem, onClick: () -> Unit) {
    val c = LocalLion.current
    // Unread alerts get the selected card look and a red dot.
    val unread = item.read != true
    GlassCard(Modifier.fillMaxWidth(), selected = unread, onClick = onClick) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(
                    eventTextWithoutVehicle(item.message, item.deviceName),
                    color = c.ink, fontSize = 14.sp, fontWeight = if (unread) FontWeight.Black else FontWeight.Bold,
                )
                val ms = item.at?.let(::parseIso) ?: 0L
                val hora = if (ms > 0L) horaAlerta.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())) else "--"
                Text("${item.deviceName ?: "Vehículo"} · $hora", color = c.muted, fontSize = 12.sp)
                item.address?.takeIf { it.isNotBlank() }?.let { Text(it, color = c.muted, fontSize = 11.5.sp) }
            }
            if (unread) {
                Spacer(Modifier.width(8.dp))
                Box(Modifier.padding(top = 4.dp).size(9.dp).background(c.red, CircleShape))
            }
        }
    }
}
