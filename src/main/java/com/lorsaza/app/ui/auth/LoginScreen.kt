/*
 * Renders the login form from AuthViewModel's state and sends every edit, toggle and button press
 * back to the view model, so the screen holds no form state of its own. Field errors, the login
 * error and the loading flag all come from that one state object, and while loading every input
 * and the button are disabled. Navigation happens only through onLoginSuccess, which a
 * LaunchedEffect calls when loginSuccess turns true.
 */
package com.lorsaza.app.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorsaza.app.ui.theme.darkBackground
import com.lorsaza.app.ui.theme.dividerColor
import com.lorsaza.app.ui.theme.goldAccent
import com.lorsaza.app.ui.theme.redAlert
import com.lorsaza.app.ui.theme.textHint
import com.lorsaza.app.ui.theme.textPrimary

/**
 * Экран входа: позывной, пароль и «Запомнить устройство».
 *
 * A remembered session is refreshed by [AuthViewModel] as soon as it is created; while that runs
 * the form shows the progress indicator, and a rejected refresh simply leaves the form.
 *
 * @param onLoginSuccess Called once per successful login or session refresh, with the server's
 * isProfileComplete.
 */
@Composable
fun LoginScreen(
    onLoginSuccess: (isProfileComplete: Boolean) -> Unit,
    viewModel: AuthViewModel = hiltViewModel()
) {
    // collectAsStateWithLifecycle pauses collection while the screen is below STARTED and picks up
    // the latest state on return.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Keyed on loginSuccess, the effect restarts only when the flag changes, so recompositions
    // while it stays true do not repeat the call; isProfileComplete is read at that moment.
    LaunchedEffect(state.loginSuccess) {
        if (state.loginSuccess) onLoginSuccess(state.isProfileComplete)
    }

    // One colour set is shared by both text fields.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = textPrimary,
        unfocusedTextColor = textPrimary,
        focusedBorderColor = goldAccent,
        unfocusedBorderColor = dividerColor,
        focusedLabelColor = goldAccent,
        unfocusedLabelColor = textHint,
        cursorColor = goldAccent
    )

    // fillMaxSize comes before verticalScroll, so the column is at least as tall as the screen and
    // Arrangement.Center centres a form that fits. A taller form scrolls, which keeps the button
    // reachable in the space imePadding leaves above the keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(darkBackground)
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Вход", color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(24.dp))

        // ── Позывной ──────────────────────────────────────────────
        OutlinedTextField(
            value = state.callsign,
            onValueChange = viewModel::onCallsignChanged,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Позывной") },
            singleLine = true,
            isError = state.callsignError != null,
            enabled = !state.isLoading,
            shape = RoundedCornerShape(12.dp),
            colors = fieldColors
        )
        // A null error removes the message line, so the fields below move up rather than keep an
        // empty gap.
        state.callsignError?.let { FieldError(it) }
        Spacer(Modifier.height(12.dp))

        // ── Пароль ────────────────────────────────────────────────
        OutlinedTextField(
            value = state.password,
            onValueChange = viewModel::onPasswordChanged,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Пароль") },
            singleLine = true,
            isError = state.passwordError != null,
            enabled = !state.isLoading,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            shape = RoundedCornerShape(12.dp),
            colors = fieldColors
        )
        state.passwordError?.let { FieldError(it) }
        Spacer(Modifier.height(12.dp))

        // ── Запомнить устройство ──────────────────────────────────
        // The whole row toggles, so tapping the label works as well as tapping the box.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(
                    value = state.rememberDevice,
                    enabled = !state.isLoading,
                    role = Role.Checkbox,
                    onValueChange = viewModel::onRememberDeviceChanged
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // onCheckedChange is null, so the box only shows the value; the row's toggleable takes
            // the tap, and the event is not handled twice.
            Checkbox(
                checked = state.rememberDevice,
                onCheckedChange = null,
                enabled = !state.isLoading,
                colors = CheckboxDefaults.colors(
                    checkedColor = goldAccent,
                    checkmarkColor = darkBackground,
                    uncheckedColor = textHint
                )
            )
            Spacer(Modifier.width(8.dp))
            Text("Запомнить устройство", color = textPrimary)
        }
        Spacer(Modifier.height(16.dp))

        // ── Ошибка входа ──────────────────────────────────────────
        state.loginError?.let {
            // The login error sits above the button and is followed by a 12 dp gap only when
            // shown.
            Text(it, color = redAlert, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(12.dp))
        }

        // Nothing here checks the fields before onLoginClick; the field messages shown come only
        // from state.
        Button(
            onClick = viewModel::onLoginClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            enabled = !state.isLoading,
            colors = ButtonDefaults.buttonColors(
                containerColor = goldAccent,
                contentColor = darkBackground
            ),
            shape = RoundedCornerShape(12.dp)
        ) { Text("Войти") }

        // The indicator is added below the button instead of replacing it, so the column grows by
        // 48 dp while loading: a 16 dp spacer plus a 32 dp indicator.
        if (state.isLoading) {
            Spacer(Modifier.height(16.dp))
            CircularProgressIndicator(modifier = Modifier.size(32.dp), color = goldAccent)
        }
    }
}

/** Текст ошибки под полем. */
@Composable
private fun FieldError(message: String) {
    // The 16 dp start inset matches the text field's inner text padding, and the 4 dp top gap
    // keeps the message close to its field.
    Text(
        text = message,
        color = redAlert,
        fontSize = 12.sp,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 4.dp)
    )
}
