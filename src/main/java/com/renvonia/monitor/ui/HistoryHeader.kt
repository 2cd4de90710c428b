package com.renvonia.monitor.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvonia.monitor.data.Vehicle
import com.renvonia.monitor.ui.theme.LocalLion

/**
 * Cabecera de las sub-vistas de un vehículo: volver, título, móvil y subtítulo. [movilOptions] are
 * the vehicles the view could switch to; the views that exist show one vehicle, so only its name
 * is drawn.
 */
@Composable
fun HistoryHeader(
    @Suppress("UNUSED_PARAMETER") scope: ColumnScope,
    title: String,
    movilName: String,
    @Suppress("UNUSED_PARAMETER") movilOptions: List<Vehicle>,
    subtitle: String,
    onBack: () -> Unit,
) {
    val c = LocalLion.current
    Row(Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = c.ink)
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = c.ink, fontSize = 17.sp, fontWeight = FontWeight.Black, maxLines = 1)
            Text(movilName, color = c.accent, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
        }
    }
    Text(subtitle, color = c.muted, fontSize = 12.sp, modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 4.dp))
}
