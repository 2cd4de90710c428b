/*
 * Compose screen for a side panel that lists the view model's vehicles grouped by vehicle group,
 * with a search toggle, an account card and a tap-outside area that closes it. ObjectsScreen holds
 * the UI-only state (search visibility, query text and the set of collapsed group ids) and filters
 * vm.vehicles on each recomposition. It then walks the group list and emits a header item and,
 * when expanded, one ObjectRow per matching vehicle into a LazyColumn. Selection is not kept here:
 * the caller passes selectedIds in and receives taps through onSelect.
 */
package com.renvonia.monitor.ui

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.renvonia.monitor.MainViewModel
import com.renvonia.monitor.data.StateKey
import com.renvonia.monitor.data.Vehicle
import com.renvonia.monitor.data.vehicleState

// Color de la barra superior del panel de objetos
private val BarColor = Color(0xFF0E2438)

/**
 * A null color falls back to the default hex string, and a string that parseColor cannot read (for
 * example "#12") throws; runCatching turns that into the same fixed blue.
 */
private fun parseHex(color: String?): Color = runCatching {
    Color(AndroidColor.parseColor(color ?: "#2295df"))
}.getOrDefault(Color(0xFF2295DF))

/**
 * Panel de objetos: barra superior (volver / buscar), tarjeta de cuenta,
 * buscador y lista de vehículos por grupos (fila seleccionada resaltada + ✓).
 */
@Composable
fun ObjectsScreen(
    vm: MainViewModel,
    selectedIds: Set<String>,
    onClose: () -> Unit,
    onSelect: (String) -> Unit,
    docked: Boolean = false,
) {
    // These use remember, not rememberSaveable, so the open search field, the query and the
    // collapsed groups reset on a configuration change.
    var searchOpen by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf("") }
    val tick = vm.liveTick // fuerza a recomponer las filas cuando cambia liveTick
    // Grupos plegados (por id; null es el grupo principal): sus filas no se listan.
    var closed by remember { mutableStateOf(setOf<String?>()) }

    Column(Modifier.fillMaxSize()) {
        // Barra superior: acciones a la derecha; "Buscar" despliega el campo de búsqueda.
        TopAppBar(
            title = {},
            navigationIcon = {
                IconButton(onClick = onClose) { Icon(Icons.Filled.ArrowBack, "Volver") }
            },
            actions = {
                IconButton(onClick = { searchOpen = !searchOpen; if (!searchOpen) search = "" }) {
                    // The toggle above clears the query when it closes the field, so a hidden
                    // field never leaves the list filtered.
                    Icon(Icons.Filled.Search, "Buscar")
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = BarColor,
                navigationIconContentColor = Color.White,
                titleContentColor = Color.White,
                actionIconContentColor = Color.White,
            ),
        )
        // Cuerpo: panel al 74% del ancho, o a todo el ancho si está acoplado; el resto
        // queda libre a la derecha.
        Row(Modifier.weight(1f)) {
            // In a Row, weighted children are measured after the others, so the closing Box gets
            // the leftover 26%; when docked, the Surface takes the full width and that Box gets
            // none.
            Surface(
                modifier = Modifier
                    .fillMaxHeight()
                    .then(if (docked) Modifier.fillMaxWidth() else Modifier.fillMaxWidth(0.74f)),
                color = Color.White, shadowElevation = 8.dp,
            ) {
                Column(Modifier.fillMaxSize()) {
                    if (searchOpen) {
                        OutlinedTextField(
                            value = search, onValueChange = { search = it },
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                            placeholder = { Text("Buscar") },
                            singleLine = true,
                        )
                    }
                    // Tarjeta de cuenta: avatar, nombre en negrita, cliente, logout.
                    Row(
                        Modifier.fillMaxWidth()
                            .padding(start = 16.dp, top = 14.dp, end = 8.dp, bottom = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Filled.AccountCircle, null, Modifier.size(56.dp), tint = Color(0xFF2295DF))
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            // Missing session values show "--" for the name and an empty line for
                            // the client.
                            Text(vm.session.userName ?: "--", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                            Text(vm.session.userClient ?: "", fontSize = 13.sp, color = Color.Gray)
                        }
                        IconButton(onClick = { vm.logout() }) { Icon(Icons.AutoMirrored.Filled.ExitToApp, "Salir") }
                    }

                    // The query is matched against name, IMEI and plate joined by spaces, ignoring
                    // case, so it can span fields: name "Cab" and IMEI "123" give "Cab 123", which
                    // contains "ab 12". A blank query, including only spaces, keeps every vehicle.
                    val vs = vm.vehicles.filter { v ->
                        search.isBlank() || "${v.name} ${v.imei} ${v.device.plate ?: ""}"
                            .contains(search, ignoreCase = true)
                    }
                    // Each entry is (group id, label, color); the main group with a null id comes
                    // first, followed by vm.groups in their order.
                    val groupsList = listOf(Triple(null as String?, "Grupo principal", Color(0xFF2295DF))) +
                        vm.groups.map { g -> Triple(g.id, g.name, parseHex(g.color)) }
                    LazyColumn(Modifier.fillMaxSize()) {
                        groupsList.forEach { (gid, gname, gcolor) ->
                            val items = vs.filter { it.device.groupId == gid }
                            // Groups with no matching vehicles are skipped, except the main group
                            // when no groups are configured, so the list still shows one header.
                            // Only vehicles whose groupId is null or equals a listed group id
                            // appear.
                            if (items.isEmpty() && (gid != null || vm.groups.isNotEmpty())) return@forEach
                            // The "g-" prefix keeps header keys apart from vehicle keys, which are
                            // the bare vehicle ids.
                            item(key = "g-${gid ?: "main"}") {
                                val open = gid !in closed
                                // Tapping the header adds or removes the group id from closed;
                                // null is a valid member, standing for the main group.
                                Row(Modifier.fillMaxWidth().clickable { closed = if (open) closed + gid else closed - gid }
                                    .padding(horizontal = 16.dp, vertical = 13.dp),
                                    verticalAlignment = Alignment.CenterVertically) {
                                    // The chevron points down when the group is open and turns -90
                                    // degrees when it is collapsed.
                                    Icon(
                                        Icons.Filled.ExpandMore,
                                        null,
                                        tint = gcolor,
                                        modifier = Modifier.size(22.dp).rotate(if (open) 0f else -90f),
                                    )
                                    // The count in the label is the filtered count, so it shrinks
                                    // while searching and stays visible when the group is
                                    // collapsed.
                                    Spacer(Modifier.width(8.dp))
                                    // Nombre del grupo en su color configurado.
                                    Text(
                                        "$gname (${items.size})", fontWeight = FontWeight.Bold,
                                        fontSize = 13.5.sp, color = gcolor,
                                    )
                                }
                            }
                            // A collapsed group emits no vehicle items at all, not hidden ones, so
                            // its rows leave the LazyColumn.
                            if (gid !in closed) items.forEach { v ->
                                item(key = v.id) {
                                    // The row only reports its id; whether it shows as selected
                                    // depends on the caller updating selectedIds.
                                    ObjectRow(v, tick, v.id in selectedIds) { onSelect(v.id) }
                                }
                            }
                        }
                    }
                }
            }
            // Área libre a la derecha: tocarla cierra el panel.
            Box(Modifier.fillMaxHeight().weight(1f).clickable(onClick = onClose))
        }
    }
}

/**
 * Renders one vehicle as a check mark, name, status line and colored dot. tick is not read, but a
 * changed value is a changed argument, so Compose cannot skip the row and vehicleState is
 * evaluated again.
 */
@Composable
private fun ObjectRow(vehicle: Vehicle, @Suppress("UNUSED_PARAMETER") tick: Int, selected: Boolean, onClick: () -> Unit) {
    val st = vehicleState(vehicle)
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (selected) Color(0x142295DF) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Check de selección a la izquierda
        Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
            // The check box keeps its 22 dp size when empty, so names stay aligned whether or not
            // a row is selected.
            if (selected) Text("✓", color = Color(0xFF2295DF), fontWeight = FontWeight.Bold, fontSize = 17.sp)
        }
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(vehicle.name, fontSize = 15.5.sp)
            // Only moving vehicles show speed, truncated by toInt: 42.9 becomes "42 km/h · "
            // followed by the state label; other states show just the label.
            val sub = if (st.key == StateKey.MOVING) "${vehicle.speed.toInt()} km/h · ${st.label}" else st.label
            Text(sub, fontSize = 12.sp, color = Color.Gray)
        }
        // The status dot takes its color from the same state used for the label.
        Box(Modifier.size(15.dp).background(st.color, CircleShape))
    }
}
