/*
 * Defines the app's visual theme and a set of small Compose building blocks that draw with it.
 * LionTheme picks one of two LionColors palettes, derives a Material color scheme from that
 * palette, and publishes the palette through LocalLion together with the Nunito Sans typography.
 * Every component here reads LocalLion.current, so it follows the dark setting only when composed
 * inside LionTheme; outside it, each component falls back to LightLion. The state helpers turn a
 * VehicleState, and for sub-labels a Vehicle, into a ring icon, a chip and label strings. The
 * label helpers split the state label on the " · " separator.
 */
package com.renvonia.monitor.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renvonia.monitor.R
import com.renvonia.monitor.data.StateKey
import com.renvonia.monitor.data.Vehicle
import com.renvonia.monitor.data.VehicleState
import com.renvonia.monitor.data.durationShort

/** Paleta clara; [DarkLion] es su par oscuro. */
val LightLion = LionColors(
    false,
    Color(0xFFF3F5F9),
    Color(0xFFFFFFFF),
    Color(0xFFF8FAFD),
    Color(0xFF1D2536),
    Color(0xFF69748C),
    Color(0xFFE4E9F2),
    Color(0xFF1B4F9C),
    Color(0xFF2F6CC4),
    Color(0xFFFFFFFF),
    Color(0xFFE8EEF9),
    Color(0xFF1B4F9C),
    Color(0xFFFFFFFF),
    Color(0xFF188A54),
    Color(0xFFD94436),
    Color(0xFFB97A12),
    Color(0xE6FFFFFF),
    Color(0xA6FFFFFF),
    Color(0x80FFFFFF),
    Color(0xFFF3F5F9),
)

/**
 * Takes the same twenty positional arguments as LightLion, in the same order, so any value added
 * to or reordered in LionColors must change in both palettes.
 */
val DarkLion = LionColors(
    true,
    Color(0xFF0F1524),
    Color(0xFF0D2141),
    Color(0xFF102950),
    Color(0xFFEDF1F9),
    Color(0xFFA9B9DB),
    Color(0xFF3C5780),
    Color(0xFF9CC2FF),
    Color(0xFFBBD6FF),
    Color(0xFF0C1524),
    Color(0xFF334E7A),
    Color(0xFF3B7BE0),
    Color(0xFFFFFFFF),
    Color(0xFF34C759),
    Color(0xFFEF3B30),
    Color(0xFFF5A524),
    Color(0xCC143466),
    Color(0x33FFFFFF),
    Color(0x12FFFFFF),
    Color(0xFF143466),
)

/** Colores de pantalla; los colores de Material se derivan de ellos en [LionTheme]. */
val LocalLion = staticCompositionLocalOf { LightLion }

/** Nunito Sans en sus cinco pesos. */
val NunitoSans = FontFamily(
    Font(R.font.nunito_sans_regular, FontWeight.Normal),
    Font(R.font.nunito_sans_semibold, FontWeight.SemiBold),
    Font(R.font.nunito_sans_bold, FontWeight.Bold),
    Font(R.font.nunito_sans_extrabold, FontWeight.ExtraBold),
    Font(R.font.nunito_sans_black, FontWeight.Black),
)

/** Esquinas de paneles y tarjetas. */
val PanelShape = RoundedCornerShape(24.dp)
/**
 * Used by GlassCard; panels use the larger PanelShape radius.
 */
val CardShape = RoundedCornerShape(14.dp)

/**
 * Copies each of the fifteen Material default text styles and swaps only the font family, so
 * sizes, weights and line heights stay at Material's defaults. A new Typography is built every
 * time LionTheme recomposes.
 */
private fun lionTypography(): Typography {
    fun TextStyle.n() = copy(fontFamily = NunitoSans)
    val b = Typography()
    return Typography(
        displayLarge = b.displayLarge.n(),
        displayMedium = b.displayMedium.n(),
        displaySmall = b.displaySmall.n(),
        headlineLarge = b.headlineLarge.n(),
        headlineMedium = b.headlineMedium.n(),
        headlineSmall = b.headlineSmall.n(),
        titleLarge = b.titleLarge.n(),
        titleMedium = b.titleMedium.n(),
        titleSmall = b.titleSmall.n(),
        bodyLarge = b.bodyLarge.n(),
        bodyMedium = b.bodyMedium.n(),
        bodySmall = b.bodySmall.n(),
        labelLarge = b.labelLarge.n(),
        labelMedium = b.labelMedium.n(),
        labelSmall = b.labelSmall.n(),
    )
}

/** Tema RenvoNia: colores Material derivados + [LionColors] para pantallas. */
@Composable
fun LionTheme(dark: Boolean, content: @Composable () -> Unit) {
    // Both branches below pass identical role assignments. Only the base builder differs, which
    // decides the defaults for any Material roles not listed here.
    val l = if (dark) DarkLion else LightLion
    val scheme = if (dark) {
        darkColorScheme(
            primary = l.accent,
            onPrimary = l.accInk,
            primaryContainer = l.accSoft,
            onPrimaryContainer = l.accent,
            secondary = l.acc2,
            onSecondary = l.accInk,
            background = l.bg,
            onBackground = l.ink,
            surface = l.panel,
            onSurface = l.ink,
            surfaceVariant = l.panel2,
            onSurfaceVariant = l.muted,
            error = l.red,
            outline = l.line,
            outlineVariant = l.line,
            surfaceContainer = l.panel,
            surfaceContainerHigh = l.panel2,
            surfaceContainerHighest = l.panel2,
        )
    } else {
        lightColorScheme(
            primary = l.accent,
            onPrimary = l.accInk,
            primaryContainer = l.accSoft,
            onPrimaryContainer = l.accent,
            secondary = l.acc2,
            onSecondary = l.accInk,
            background = l.bg,
            onBackground = l.ink,
            surface = l.panel,
            onSurface = l.ink,
            surfaceVariant = l.panel2,
            onSurfaceVariant = l.muted,
            error = l.red,
            outline = l.line,
            outlineVariant = l.line,
            surfaceContainer = l.panel,
            surfaceContainerHigh = l.panel2,
            surfaceContainerHighest = l.panel2,
        )
    }
    // LocalLion is a static composition local, so switching between the two palettes invalidates
    // the whole content below rather than only the readers of LocalLion.
    CompositionLocalProvider(LocalLion provides l) {
        MaterialTheme(colorScheme = scheme, typography = lionTypography(), content = content)
    }
}

/** Superficie de vidrio escarchado. */
@Composable
fun GlassPanel(
    modifier: Modifier = Modifier,
    shape: Shape = PanelShape,
    content: @Composable ColumnScope.() -> Unit,
) {
    val l = LocalLion.current
    // The shadow goes before clip, with clip = false, so it spreads outside the shape. The border
    // comes after the background so it is drawn on top of the glass fill. The empty pointerInput
    // takes the taps on the panel, so nothing beneath it (the map, its buttons) reacts.
    Column(
        modifier = modifier
            .shadow(14.dp, shape, clip = false, ambientColor = Color(0x33000000), spotColor = Color(0x55000000))
            .clip(shape)
            .background(l.glass)
            .border(1.dp, l.glassBorder, shape)
            .pointerInput(Unit) {},
    ) { content() }
}

/** Tarjeta de grupo con borde (radius 14). */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A selected card swaps both its fill (accSoft) and its border (accent) at once. The 1.5dp
    // border is thicker than the panel's 1dp border.
    val l = LocalLion.current
    val shape = CardShape
    // clickable is added last and only when onClick is non-null. The ripple stays inside the
    // clipped rounded shape, and a card without onClick gets no click handling or ripple.
    Column(
        modifier = modifier
            .clip(shape)
            .background(if (selected) l.accSoft else l.glass2)
            .border(
                width = 1.5.dp,
                color = if (selected) l.accent else l.line,
                shape = shape,
            )
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
    ) { content() }
}

/** Píldora de filtro (on = relleno del acento). */
@Composable
fun LionChip(label: String, on: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val l = LocalLion.current
    // The Box has no fixed size, so it wraps the text. clickable comes before padding, so the
    // padded area is also part of the tap target.
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(if (on) l.accBtn else l.panel)
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = label,
            color = if (on) l.accBtnInk else l.muted,
            fontSize = 13.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
        )
    }
}

/** Botón redondeado. [soft] = relleno suave · [danger] = rojo sólido. */
@Composable
fun LionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    soft: Boolean = false,
    enabled: Boolean = true,
    danger: Boolean = false,
) {
    val l = LocalLion.current
    // danger takes precedence over soft: with soft = true and danger = true, the button gets the
    // red fill and white text.
    val fill = when {
        danger -> l.red
        soft -> l.accSoft
        else -> l.accBtn
    }
    val fg = when {
        danger -> Color.White
        // In dark mode the soft fill gets a fixed light text color instead of l.accent.
        soft -> if (l.isDark) Color(0xFFE3EDFF) else l.accent
        else -> l.accBtnInk
    }
    // When disabled, the button keeps the same fill at 45% alpha and the text color is unchanged;
    // only clickable is turned off.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (enabled) fill else fill.copy(alpha = 0.45f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = fg, fontSize = 13.5.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
    }
}

/** Botón de icono con badge. [badge] 0 = sin número. */
@Composable
fun RoundIconButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    badge: Int = 0,
    accent: Boolean = false,
) {
    val l = LocalLion.current
    // The outer Box takes its size from the button, and the badge is aligned to its top-right
    // corner so it overlaps the button's corner.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier
                .size(size)
                .clip(RoundedCornerShape(12.dp))
                .background(if (accent) l.accSoft else l.glass2)
                .border(1.dp, l.line, RoundedCornerShape(12.dp))
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = label, modifier = Modifier.size(22.dp), tint = if (accent) l.accent else l.ink)
        }
        // Zero or negative badge values draw nothing. For example, 5 gives an 18dp circle with
        // "5", 42 gives a 22dp circle with "42", and 150 gives a 22dp circle with "99+".
        if (badge > 0) {
            // The 2dp border in the panel color separates the red dot from the button beneath it.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 0.dp)
                    .size(if (badge > 9) 22.dp else 18.dp)
                    .clip(CircleShape)
                    .background(l.red)
                    .border(2.dp, l.panel, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (badge > 99) "99+" else badge.toString(),
                    color = Color.White,
                    fontSize = 9.5.sp,
                    fontWeight = FontWeight.Black,
                )
            }
        }
    }
}

/** Anillo de estado: flecha de rumbo en movimiento, glifo o letra en los demás estados. */
@Composable
fun StateRing(state: VehicleState, heading: Double, size: Dp = 38.dp) {
    val l = LocalLion.current
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(l.panel)
            .border(2.dp, state.color, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Glyph sizes scale with the ring size. With the default 38dp ring, the ralenti glyph is
        // about 16sp (38 × 0.42). Any key not listed here, including NOGPS and OFFLINE, shows "P".
        when (state.key) {
            // Movimiento = flecha de rumbo.
            StateKey.MOVING ->
                Icon(
                    Icons.Filled.Navigation,
                    contentDescription = null,
                    modifier = Modifier
                        .size(size * 0.5f)
                        .rotate(heading.toFloat()),
                    tint = state.color,
                )
            StateKey.RALENTI ->
                Text("◍", color = state.color, fontSize = (size.value * 0.42f).sp, fontWeight = FontWeight.Black)
            StateKey.DETENIDO ->
                Text("■", color = state.color, fontSize = (size.value * 0.38f).sp, fontWeight = FontWeight.Black)
            else ->
                Text("P", color = state.color, fontSize = (size.value * 0.42f).sp, fontWeight = FontWeight.Black)
        }
    }
}

/** Nombre del estado sin la duración (la parte antes de " · "). */
fun stateShortLabel(state: VehicleState): String =
    state.label.substringBefore(" · ")

/** Sublínea del estado: velocidad en movimiento o "hace …" con la duración. */
fun stateSubLabel(state: VehicleState, v: Vehicle): String {
    // The time is read once per call, so a displayed "hace …" text only changes when the caller
    // recomposes. The stored timestamps must be epoch milliseconds to compare with it.
    val now = System.currentTimeMillis()
    return when (state.key) {
        // toInt truncates toward zero: a speed of 47.9 shows as "47 km/h".
        StateKey.MOVING -> "${v.speed.toInt()} km/h"
        // NOGPS measures from receivedAtMs and OFFLINE from lastCommMs. A timestamp of zero or
        // less yields an empty string rather than a huge duration.
        StateKey.NOGPS ->
            if (v.receivedAtMs > 0) "hace ${durationShort(now - v.receivedAtMs)}" else ""
        StateKey.OFFLINE -> if (v.lastCommMs > 0) "hace ${durationShort(now - v.lastCommMs)}" else ""
        else -> state.label.substringAfter(" · ", "").let { if (it.isBlank()) "" else "hace $it" }
    }
}

/** Píldora de estado con el nombre corto. */
@Composable
fun StateChip(state: VehicleState) {
    val l = LocalLion.current
    // The tint is strong in dark mode (0.82 alpha) and faint in light mode (0.2 alpha), so the
    // text color below must change with it.
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(state.color.copy(alpha = if (l.isDark) 0.82f else 0.2f))
            .padding(horizontal = 9.dp, vertical = 3.dp),
    ) {
        Text(
            stateShortLabel(state),
            color = if (l.isDark) (if (state.color.luminance() > 0.5f) LightLion.ink else Color.White) else state.color,
            fontSize = 11.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
        )
    }
}

/** Título de sección en gris pequeño. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    val l = LocalLion.current
    // Kotlin's uppercase() is locale-invariant, so the result does not depend on the device
    // language. The padding is appended after the caller's modifier, so it sits inside any size
    // the caller sets.
    Text(
        text = text.uppercase(),
        modifier = modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = l.muted,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.Black,
        letterSpacing = 1.2.sp,
    )
}

/** Celda etiqueta→valor con fondo vidrio. */
@Composable
fun KeyValueBox(label: String, value: String, modifier: Modifier = Modifier, valueColor: Color? = null) {
    val l = LocalLion.current
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(l.glass2)
            .border(1.dp, l.line, RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        // Both texts are limited to one line, so long labels or values are cut rather than growing
        // the cell.
        Text(label.uppercase(), color = l.muted, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.4.sp, maxLines = 1)
        Spacer(Modifier.height(2.dp))
        // A null valueColor falls back to the palette ink color.
        Text(value, color = valueColor ?: l.ink, fontSize = 13.5.sp, fontWeight = FontWeight.Black, maxLines = 1)
    }
}

/** Asa de arrastre de la hoja (barra 120×6). */
@Composable
fun SheetHandle() {
    val l = LocalLion.current
    // The full-width outer Box only centers the bar. Because padding comes before width and
    // height, the 120×6 size applies to the bar itself and the padding sits outside it.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .padding(top = 10.dp, bottom = 2.dp)
                .width(120.dp)
                .height(6.dp)
                .clip(CircleShape)
                .background(l.muted.copy(alpha = 0.6f)),
        )
    }
}

/**
 * Cabecera de panel: título a la IZQUIERDA + botón ✕ (fondo acento suave)
 * a la DERECHA. [leading]/[trailing] permiten meter controles extra
 * antes/después del título.
 */
@Composable
fun PanelHeader(
    title: String,
    onClose: (() -> Unit)?,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val l = LocalLion.current
    // The title's weight(1f) takes all remaining width, which pushes trailing and the close button
    // to the right edge even when the title is short.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 12.dp, end = 12.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each spacer is added only when its slot is present, so a missing slot leaves no gap.
        if (leading != null) {
            leading()
            Spacer(Modifier.width(10.dp))
        }
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = l.ink,
            fontSize = 17.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
        )
        if (trailing != null) {
            trailing()
            Spacer(Modifier.width(6.dp))
        }
        // With a null onClose, no close button is drawn, and trailing, if given, ends the row
        // followed by its 6dp spacer.
        if (onClose != null) {
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(l.accSoft)
                    .border(1.dp, l.line, RoundedCornerShape(10.dp))
                    .clickable(onClick = onClose),
                contentAlignment = Alignment.Center,
            ) {
                Text("✕", color = l.accent, fontSize = 14.sp, fontWeight = FontWeight.Black)
            }
        }
    }
}
