/*
 * Builds the app's navigation drawer as one column: a logo header, a card with the signed-in
 * user's initials, name and client read from `vm.session`, then rows of `NavItem` entries under
 * section labels. A weighted spacer pushes the theme toggle, logout and version text to the
 * bottom. Colours come from the `LocalLion` theme. Each row runs its callback on tap. A row is
 * highlighted only when the caller's `active` key matches that row's fixed key.
 */
package com.renvonia.monitor.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvonia.monitor.MainViewModel
import com.renvonia.monitor.R
import com.renvonia.monitor.ui.theme.DarkLion
import com.renvonia.monitor.ui.theme.LocalLion
import com.renvonia.monitor.ui.theme.SectionLabel

/**
 * The caller owns navigation and theme state and passes it in. `active` is a key string, and null
 * highlights no row. `unread` is shown only as the badge on the Alerts row.
 */
@Composable
fun DrawerMenu(
    vm: MainViewModel, dark: Boolean, unread: Int, active: String?,
    onTracking: () -> Unit, onGeoLinks: () -> Unit, onReports: () -> Unit,
    onAlerts: () -> Unit, onRefresh: () -> Unit, onToggleTheme: () -> Unit, onLogout: () -> Unit,
) {
    val l = LocalLion.current
    // With a name such as "Ana María López", the initials below are "AM". The "--" fallback is one
    // non-blank word, so its initial is "-". The "LG" default appears only when `userName` is
    // empty or all spaces.
    val name = vm.session.userName ?: "--"
    // Up to two initials from the user's name words
    val ini = name.split(" ").filter { it.isNotBlank() }.take(2).joinToString("") { it.first().toString().uppercase() }.ifBlank { "LG" }

    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 14.dp)) {
        Row(Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 16.dp), Arrangement.Center, Alignment.CenterVertically) {
            Image(painterResource(R.drawable.lion_logo), "Lion GPS", Modifier.size(46.dp))
            Spacer(Modifier.width(11.dp))
            Text("LION GPS", color = l.ink, fontSize = 20.sp, fontWeight = FontWeight.Black, letterSpacing = 0.8.sp)
        }
        // The 36dp spacer at the end of this row matches the 36dp initials box. That keeps the
        // centred name column centred within the whole card.
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(l.panel2).border(1.dp, l.line, RoundedCornerShape(14.dp)).padding(horizontal = 12.dp, vertical = 10.dp), Arrangement.Start, Alignment.CenterVertically) {
            // In dark mode the initials box uses a fixed blue gradient instead of the theme
            // accents. The initials text then takes `DarkLion.accInk` to match.
            Box(Modifier.size(36.dp).clip(RoundedCornerShape(11.dp)).background(
                if (l.isDark) Brush.linearGradient(listOf(Color(0xFF6EA3EC), Color(0xFF8DB9F4))) else Brush.linearGradient(listOf(l.accent, l.acc2))
            ), Alignment.Center) {
                Text(ini, color = if (l.isDark) DarkLion.accInk else l.accInk, fontSize = 14.sp, fontWeight = FontWeight.Black)
            }
            Column(Modifier.weight(1f).padding(horizontal = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(name, color = l.ink, fontSize = 13.5.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // When `userClient` is null, the line still shows "Cliente · " with nothing after
                // it.
                Text("Cliente · ${vm.session.userClient ?: ""}", color = l.muted, fontSize = 11.5.sp, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            Spacer(Modifier.width(36.dp))
        }
        Spacer(Modifier.height(8.dp))

        // The keys compared here are "tracking", "geolinks", "reports" and "alerts". Any other
        // `active` value leaves every row unhighlighted.
        SectionLabel("Principal")
        NavItem(Icons.Filled.Place, "Rastreo", active == "tracking", onTracking)
        NavItem(Icons.Filled.Link, "Comparte GPS", active == "geolinks", onGeoLinks)
        NavItem(Icons.Filled.Description, "Reportes", active == "reports", onReports)
        SectionLabel("Herramientas")
        NavItem(Icons.Filled.Notifications, "Alertas", active == "alerts", onAlerts, unread)
        // Refresh, theme toggle and logout always pass false, so they never appear highlighted.
        NavItem(Icons.Filled.Refresh, "Actualizar ahora", false, onRefresh)
        // This spacer takes the leftover height, which places the items below it at the bottom of
        // the drawer.
        Spacer(Modifier.weight(1f))
        // The label and icon name the mode the tap switches to. With `dark` true the row reads
        // "Modo claro" with the light-mode icon.
        NavItem(if (dark) Icons.Filled.LightMode else Icons.Filled.DarkMode, if (dark) "Modo claro" else "Modo oscuro", false, onToggleTheme)
        NavItem(Icons.AutoMirrored.Filled.Logout, "Cerrar sesión", false, onLogout, danger = true)
        Text("Lion GPS · versión 3.3", color = l.muted, fontSize = 10.5.sp, modifier = Modifier.padding(start = 12.dp, top = 10.dp))
    }
}

/**
 * `badge` and `danger` default to off. Only the Alerts and logout rows set them.
 */
@Composable
private fun NavItem(icon: ImageVector, label: String, active: Boolean, onClick: () -> Unit, badge: Int = 0, danger: Boolean = false) {
    val l = LocalLion.current
    // `danger` takes precedence over `active`, so a danger row stays red even when highlighted.
    // Otherwise active rows use the accent colour and the rest use ink.
    val tint = if (danger) l.red else if (active) l.accent else l.ink
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(if (active) l.accSoft else Color.Transparent).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 11.dp),
        Arrangement.Start, Alignment.CenterVertically) {
        // The icon uses the text tint only for danger or active rows. Plain rows get a muted icon
        // beside ink-coloured text.
        Icon(icon, null, Modifier.size(21.dp), tint = if (danger || active) tint else l.muted)
        Spacer(Modifier.width(12.dp))
        Text(label, color = tint, fontSize = 13.5.sp, fontWeight = if (active) FontWeight.ExtraBold else FontWeight.SemiBold, modifier = Modifier.weight(1f))
        // The badge shows only for positive counts, so zero or negative hides it. A count of 42
        // shows "42", and 150 is capped to "99+".
        if (badge > 0) Box(Modifier.clip(CircleShape).background(l.red).padding(horizontal = 7.dp, vertical = 2.dp)) {
            Text(if (badge > 99) "99+" else badge.toString(), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Black)
        }
    }
}
