/*
 * Builds the map's floating controls with Compose: a shared rounded glass-styled button, and two
 * dropdown menus that open from that button. Each menu keeps its own open flag in remembered
 * state. The button click sets it to true, and it is cleared on dismiss or after an option is
 * chosen. The menus never store a selection themselves. They mark the row whose id equals the
 * caller's current value and report the picked id through a callback, so the radio mark only moves
 * once the caller passes the new value back in.
 */
package com.renvonia.monitor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renvonia.monitor.MainViewModel
import com.renvonia.monitor.ui.theme.LocalLion

/**
 * Modifier order matters here: the bottom padding sits outside the shadow, clip and clickable, so
 * the 8 dp gap between stacked buttons is not tappable. Clipping before background and clickable
 * keeps both the fill and the ripple inside the 12 dp rounded corners.
 */
@Composable
fun MapControlButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    val colors = LocalLion.current
    Box(
        modifier = Modifier
            .padding(bottom = 8.dp)
            .shadow(8.dp, RoundedCornerShape(12.dp))
            .size(40.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(colors.glass)
            .border(1.dp, colors.glassBorder, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, label, modifier = Modifier.size(22.dp), tint = colors.ink)
    }
}

@Composable
fun MapStyleButton(current: String, onSelect: (String) -> Unit) {
    val colors = LocalLion.current
    // The flag is held with remember, so it survives recomposition but is reset to closed if this
    // composable leaves the composition.
    var open by remember { mutableStateOf(false) }
    // Wrapping the button and the menu in one Box anchors the DropdownMenu to the button's
    // position.
    Box(contentAlignment = Alignment.TopStart) {
        MapControlButton(Icons.Filled.Layers, "Tipo del mapa", { open = true })
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            Text(
                "Tipo del mapa",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = colors.muted,
                fontSize = 12.sp,
                fontWeight = FontWeight.ExtraBold
            )
            // In each pair, the first value is the id that is compared with current and passed to
            // onSelect. The second value is the label shown in the row.
            listOf(
                "streets-v2" to "Calles",
                "streets-v2-dark" to "Oscuro",
                "satellite" to "Satélite",
                "hybrid" to "Híbrido"
            ).forEach { (id, label) ->
                DropdownMenuItem(
                    text = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(label, modifier = Modifier.width(150.dp))
                            // With onClick set to null, the radio is display only. The whole menu
                            // item handles the tap, reports the id and closes the menu.
                            RadioButton(selected = current == id, onClick = null)
                        }
                    },
                    onClick = {
                        onSelect(id)
                        open = false
                    }
                )
            }
        }
    }
}

@Composable
fun ObjectsFilterButton(
    vm: MainViewModel,
    current: String,
    trackEnabled: Boolean,
    hasTracked: Boolean,
    onFilter: (String) -> Unit,
    onTrackToggle: (Boolean) -> Unit
) {
    val colors = LocalLion.current
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        MapControlButton(Icons.Filled.Visibility, "Mostrar en el mapa", { open = true })
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            Text(
                "Mostrar en el mapa",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = colors.muted,
                fontSize = 12.sp,
                fontWeight = FontWeight.ExtraBold
            )
            // The list is rebuilt on every recomposition. "all" and "main" always come first,
            // followed by one row per entry of vm.groups in that list's order.
            val options = buildList {
                add("all" to "Todos")
                add("main" to "Grupo principal")
                vm.groups.forEach { add(it.id to it.name) }
            }
            // For example, if current is "main", only the "Grupo principal" row shows a selected
            // radio. Choosing a group row passes that group's id to onFilter.
            options.forEach { (id, label) ->
                DropdownMenuItem(
                    text = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(label, modifier = Modifier.width(150.dp))
                            RadioButton(selected = current == id, onClick = null)
                        }
                    },
                    onClick = {
                        onFilter(id)
                        open = false
                    }
                )
            }
            DropdownMenuItem(
                text = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Seguir al vehículo", modifier = Modifier.width(150.dp))
                        // With onCheckedChange set to null, the checkbox is display only. It
                        // appears disabled when hasTracked is false.
                        Checkbox(checked = trackEnabled, onCheckedChange = null, enabled = hasTracked)
                    }
                },
                onClick = { if (hasTracked) onTrackToggle(!trackEnabled) }
            )
        }
    }
}
