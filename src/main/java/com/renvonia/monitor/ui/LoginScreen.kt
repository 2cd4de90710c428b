/*
 * Renders the client sign-in screen: a gradient header with logo and promotional text above a card
 * holding email and password fields. The typed text and the password-visibility flag live in local
 * remembered state, while the error message, the loading flag and the login call come from the
 * shared MainViewModel. Editing either field clears vm.error, so an old message disappears as soon
 * as the user types again. Pressing the button passes the session's base URL, the trimmed email
 * and the unchanged password to vm.login, and while vm.loading is true a spinner takes the
 * button's place.
 */
package com.renvonia.monitor.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvonia.monitor.MainViewModel
import com.renvonia.monitor.R
import com.renvonia.monitor.ui.theme.LionButton
import com.renvonia.monitor.ui.theme.LocalLion

/**
 * The only input is the view model, which the screen reads (error, loading, session.baseUrl) and
 * writes (error); the screen redraws on changes to those values only when they are backed by
 * Compose state.
 */
@Composable
fun LoginScreen(vm: MainViewModel) {
    // L is the themed palette read from a composition local; the card, fields and error box take
    // their colors from it, while the header below uses fixed colors and looks the same in every
    // theme.
    val L = LocalLion.current
    // Held with remember rather than rememberSaveable, so the typed email and password survive
    // recomposition but start empty again after the activity is recreated, for example on
    // rotation.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Only changes how the password is drawn and which icon shows; the stored password value is
    // the same either way.
    var showPassword by remember { mutableStateOf(false) }
    // The outer column scrolls vertically, so the header plus card can still be reached when they
    // are taller than the visible area.
    Column(
        Modifier
            .fillMaxSize()
            .background(L.bg)
            .verticalScroll(rememberScrollState()),
    ) {
        // Header band; its three gradient stops and padding are fixed values.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.linearGradient(
                        listOf(Color(0xFF0E2748), Color(0xFF1B4F9C), Color(0xFF2F6CC4)),
                    ),
                )
                .padding(start = 28.dp, end = 28.dp, top = 56.dp, bottom = 36.dp),
        ) {
            Image(
                painter = painterResource(R.drawable.lion_logo),
                contentDescription = "Lion GPS",
                modifier = Modifier.size(124.dp),
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "LION GPS",
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(16.dp))
            Text(
                "Su flota, clara y bajo control.",
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                lineHeight = 29.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Rastreo en vivo, historial de viajes y alertas al instante, en su teléfono.",
                color = Color(0xFFCFE0F6),
                fontSize = 14.sp,
                lineHeight = 20.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(16.dp))
            // A Row does not wrap, so the three chips stay on one line and any extra width runs
            // past the edge instead of moving to a new row.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // A 999.dp corner radius is larger than half of any chip's height, so each chip is
                // clipped into a full pill shape.
                listOf("Rastreo en vivo", "Alertas", "Recorridos").forEach { chip ->
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(Color.White.copy(alpha = 0.14f))
                            .padding(horizontal = 13.dp, vertical = 6.dp),
                    ) {
                        Text(chip, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        Column(
            Modifier
                .padding(20.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(L.panel)
                .border(1.dp, L.line, RoundedCornerShape(20.dp))
                .padding(24.dp),
        ) {
            Text("PORTAL CLIENTES", color = L.accent, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.4.sp)
            Text("Bienvenido de nuevo", color = L.ink, fontSize = 24.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(top = 4.dp))
            Text(
                "Entrada exclusiva para clientes con vehículos asignados.",
                color = L.muted,
                fontSize = 13.5.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
            )
            // One color set is shared by both fields so they look the same; the container color is
            // the same focused and unfocused, and only the border and label change to the accent
            // color on focus.
            val fieldColors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = L.ink,
                unfocusedTextColor = L.ink,
                focusedContainerColor = L.panel2,
                unfocusedContainerColor = L.panel2,
                cursorColor = L.accent,
                focusedBorderColor = L.accent,
                unfocusedBorderColor = L.line,
                focusedLabelColor = L.accent,
                unfocusedLabelColor = L.muted,
            )
            // Each keystroke stores the new text and sets vm.error to null, which removes the
            // error box below until the next failed attempt sets it again.
            OutlinedTextField(
                value = email,
                onValueChange = {
                    email = it
                    vm.error = null
                },
                label = { Text("Correo electrónico") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = fieldColors,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(10.dp))
            // PasswordVisualTransformation only masks what is drawn; password still holds the
            // plain text, and that is what the button passes to login.
            OutlinedTextField(
                value = password,
                onValueChange = {
                    password = it
                    vm.error = null
                },
                label = { Text("Contraseña") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = fieldColors,
                visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                trailingIcon = {
                    IconButton(onClick = { showPassword = !showPassword }) {
                        Icon(
                            imageVector = if (showPassword) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                            contentDescription = if (showPassword) "Ocultar contraseña" else "Mostrar contraseña",
                            tint = L.muted,
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
            // The error box appears whenever vm.error is non-null, including an empty string,
            // which would draw an empty red box.
            vm.error?.let {
                Box(
                    Modifier
                        .padding(top = 12.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(L.red.copy(alpha = 0.1f))
                        .border(1.dp, L.red.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
                        .padding(horizontal = 13.dp, vertical = 10.dp),
                ) {
                    Text(it, color = L.red, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(16.dp))
            // While loading, the button is not composed at all, so the user cannot start a second
            // login until vm.loading becomes false again.
            if (vm.loading) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = L.accent)
                }
            } else {
                LionButton(
                    "Entrar",
                    { vm.login(vm.session.baseUrl, email.trim(), password) },
                    Modifier.fillMaxWidth(),
                    enabled = email.isNotBlank() && password.isNotBlank(),
                )
            }
        }
    }
}
