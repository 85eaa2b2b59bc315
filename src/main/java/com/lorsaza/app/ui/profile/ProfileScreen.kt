/*
 * Renders the user's profile from one state object exposed by the view model. Depending on that
 * state it shows a loading spinner, a full-screen error with a retry button, or a scrollable
 * profile that is either read-only or editable. Every user action is forwarded to the view model,
 * and the screen changes only when that state changes. A gallery picker sends a chosen image URI
 * back to the view model. The helpers ProfileEditField and ProfileReadOnlyField draw single rows
 * for the edit mode and the view mode.
 */
package com.lorsaza.app.ui.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.lorsaza.app.ui.theme.darkBackground
import com.lorsaza.app.ui.theme.darkSurfaceVariant
import com.lorsaza.app.ui.theme.dividerColor
import com.lorsaza.app.ui.theme.goldAccent
import com.lorsaza.app.ui.theme.redAlert
import com.lorsaza.app.ui.theme.textHint
import com.lorsaza.app.ui.theme.textPrimary
import com.lorsaza.app.util.MilitaryData

/**
 * Экран профиля пользователя.
 *
 * Отображает данные профиля и позволяет перейти в режим редактирования.
 *
 * @param onLogout Вызывается после выхода из аккаунта.
 * @param viewModel ViewModel профиля.
 */
@Composable
fun ProfileScreen(
    onLogout: () -> Unit = {},
    viewModel: ProfileViewModel = hiltViewModel(),
) {
    // Collection is tied to the lifecycle, so updates are not collected while the screen is
    // stopped. Every new state value recomposes the whole screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The context is read here in composable scope because the Save button's onClick lambda is not
    // composable and cannot read LocalContext itself.
    val context = LocalContext.current

    // Лаунчер выбора изображения из галереи
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.onAvatarSelected(uri.toString())
    }

    // Only the picker launcher above and the buttons below write back to the view model. All
    // layout decisions in this Scaffold are made from `state` alone.
    Scaffold(
        topBar = {
            Text(
                text = "Профиль",
                modifier = Modifier.padding(16.dp),
                color = textPrimary,
                fontSize = 20.sp,
            )
        },
        containerColor = darkBackground,
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.Center,
        ) {
            // The branch order matters. Loading wins over everything. The full-screen error
            // appears only when no user has been loaded. If a user exists and an error is also set
            // (for example a failed save), the else branch runs and the error is shown inline
            // further down.
            when {
                state.isLoading -> CircularProgressIndicator(color = goldAccent)

                // This condition has already checked that error is not null, and the `!!` on the
                // Text below depends on that check.
                state.user == null && state.error != null -> Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(state.error!!, color = redAlert)
                    Spacer(Modifier.height(12.dp))
                    // Retry calls loadProfile directly, so any new loading, error or user comes
                    // back through the same `state` and picks the branch again.
                    Button(
                        onClick = viewModel::loadProfile,
                        colors = ButtonDefaults.buttonColors(containerColor = goldAccent),
                    ) { Text("Повторить") }
                }

                else -> Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 24.dp, vertical = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // ── Фото профиля ──────────────────────────────────
                    Box(
                        modifier = Modifier
                            .size(120.dp)
                            .clip(CircleShape)
                            .background(darkSurfaceVariant)
                            .border(2.dp, goldAccent, CircleShape)
                            .semantics { contentDescription = "Сменить фото" }
                            .clickable(enabled = state.isEditing) { imagePicker.launch("image/*") },
                        contentAlignment = Alignment.Center,
                    ) {
                        val img = state.newAvatarUri ?: state.avatarUrl
                        if (img != null) {
                            // The model is a plain string, which may be a picked content URI or a
                            // stored URL. Crop fills the 120dp circle, and the earlier clip keeps
                            // the image round.
                            AsyncImage(
                                model = img,
                                contentDescription = "Фото профиля",
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        } else {
                            // This placeholder is shown only when there is neither a pending nor a
                            // stored avatar.
                            Icon(
                                imageVector = Icons.Default.Person,
                                contentDescription = null,
                                modifier = Modifier.size(48.dp),
                                tint = textHint,
                            )
                        }
                    }
                    if (state.isEditing) {
                        Spacer(Modifier.height(4.dp))
                        Text("Нажмите чтобы сменить фото", color = textHint, fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(16.dp))

                    // ── Поля ──────────────────────────────────────────
                    ProfileReadOnlyField("Позывной", state.user?.callsign ?: "")

                    // The callsign row above is read-only in both modes. It shows an empty string
                    // when user is null, which can happen in the else branch when there is no user
                    // and no error.
                    Spacer(Modifier.height(12.dp))

                    // Each field takes its value from `state` and sends edits to a view model
                    // handler. Because the inputs are controlled, typed text appears only after
                    // the view model writes it back into state.
                    if (state.isEditing) {
                        // Режим редактирования
                        AutocompleteField(
                            state.rank,
                            "Воинское звание",
                            MilitaryData.ranks,
                            null,
                            viewModel::onRankChanged,
                        )
                        // Rank, unit and position use AutocompleteField with the MilitaryData
                        // lists as suggestions. Each change goes to its own handler.
                        Spacer(Modifier.height(12.dp))
                        ProfileEditField("Фамилия", state.lastName, viewModel::onLastNameChanged)
                        Spacer(Modifier.height(12.dp))
                        ProfileEditField("Имя", state.firstName, viewModel::onFirstNameChanged)
                        Spacer(Modifier.height(12.dp))
                        ProfileEditField("Отчество", state.patronymic, viewModel::onPatronymicChanged)
                        Spacer(Modifier.height(12.dp))
                        // The birth date is held as a string in state and updated through
                        // onBirthDateChanged.
                        DatePickerField(
                            state.birthDate,
                            "Дата рождения",
                            null,
                            viewModel::onBirthDateChanged,
                        )
                        // Same layout as the rank field, but with the unit list and handler.
                        Spacer(Modifier.height(12.dp))
                        AutocompleteField(
                            state.unit,
                            "Подразделение",
                            MilitaryData.units,
                            null,
                            viewModel::onUnitChanged,
                        )
                        // Same layout again, with the position list and handler.
                        Spacer(Modifier.height(12.dp))
                        AutocompleteField(
                            state.position,
                            "Должность",
                            MilitaryData.positions,
                            null,
                            viewModel::onPositionChanged,
                        )
                        Spacer(Modifier.height(12.dp))
                        // The phone number is free single-line text. No formatting or validation
                        // happens on this screen.
                        ProfileEditField("Телефон", state.phone, viewModel::onPhoneChanged)
                        Spacer(Modifier.height(12.dp))
                        // The label is given weight(1f), so it takes the remaining width and
                        // wraps. This keeps the Switch pinned to the end of the row.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = "Показывать местоположение на карте",
                                modifier = Modifier.weight(1f),
                                color = textPrimary,
                            )
                            // The toggle sends the new value to onShowLocationChanged. Its
                            // position follows state.showLocation, not local state.
                            Switch(
                                checked = state.showLocation,
                                onCheckedChange = viewModel::onShowLocationChanged,
                                colors = SwitchDefaults.colors(
                                    checkedThumbColor = goldAccent,
                                    checkedTrackColor = goldAccent.copy(alpha = 0.5f),
                                ),
                            )
                        }
                    } else {
                        // Режим просмотра (read-only)
                        ProfileReadOnlyField("Звание", state.rank.ifBlank { "—" })
                        Spacer(Modifier.height(12.dp))
                        // The full name joins the three parts with single spaces and trims only
                        // the ends. For example, "Ivanov", "", "" gives "Ivanov", while "Ivanov",
                        // "", "Petrovich" keeps a double space. If all three are blank, the string
                        // trims to "" and shows "—".
                        ProfileReadOnlyField("ФИО", (state.lastName + " " + state.firstName + " " + state.patronymic).trim().ifBlank { "—" })
                        Spacer(Modifier.height(12.dp))
                        // As with every view-mode value, a blank string is replaced by "—" so the
                        // row never appears empty.
                        ProfileReadOnlyField("Дата рождения", state.birthDate.ifBlank { "—" })
                        Spacer(Modifier.height(12.dp))
                        ProfileReadOnlyField("Подразделение", state.unit.ifBlank { "—" })
                        Spacer(Modifier.height(12.dp))
                        ProfileReadOnlyField("Должность", state.position.ifBlank { "—" })
                        Spacer(Modifier.height(12.dp))
                        // The phone is shown exactly as stored, or "—" when blank.
                        ProfileReadOnlyField("Телефон", state.phone.ifBlank { "—" })
                        Spacer(Modifier.height(12.dp))
                        // The boolean is shown as "Да" or "Нет" rather than a switch, because this
                        // mode is read-only.
                        ProfileReadOnlyField("Показывать местоположение", if (state.showLocation) "Да" else "Нет")
                    }

                    // This inline error and success area sits below the fields in both modes.
                    Spacer(Modifier.height(24.dp))

                    // ── Ошибка ────────────────────────────────────────
                    AnimatedVisibility(visible = state.error != null) {
                        // orEmpty is needed because AnimatedVisibility keeps composing its content
                        // during the exit animation after error has become null.
                        Text(state.error.orEmpty(), color = redAlert)
                    }

                    // ── Успешное сохранение ───────────────────────────
                    AnimatedVisibility(visible = state.saveSuccess) {
                        // Whether saveSuccess is reset, and when, is decided by the view model.
                        // This text is visible whenever the flag is true.
                        Text("Профиль сохранён", color = textPrimary)
                    }

                    // ── Кнопка редактирования / Сохранить ────────────
                    if (state.isEditing) {
                        // Both buttons have weight(1f), so Cancel and Save split the width equally
                        // with a 12dp gap.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // onCancelEdit leaves edit mode. Whatever happens to unsaved field
                            // values is up to the view model.
                            Button(
                                onClick = { viewModel.onCancelEdit() },
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = darkSurfaceVariant,
                                ),
                                shape = RoundedCornerShape(12.dp),
                            ) { Text("Отмена") }
                            // Save is disabled while isSaving is true, which blocks repeated
                            // submissions. The context read earlier is passed to onSave.
                            Button(
                                onClick = { viewModel.onSave(context) },
                                modifier = Modifier.weight(1f),
                                enabled = !state.isSaving,
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = goldAccent,
                                    contentColor = darkBackground,
                                ),
                                shape = RoundedCornerShape(12.dp),
                            ) {
                                // While saving, a small spinner replaces the label inside the
                                // button, so the button keeps its place in the layout.
                                if (state.isSaving) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(20.dp),
                                        color = darkBackground,
                                    )
                                } else {
                                    Text("Сохранить")
                                }
                            }
                        }
                    } else {
                        // View-mode actions: Edit switches the screen into edit mode through the
                        // view model.
                        Button(
                            onClick = { viewModel.onEditClick() },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(52.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = goldAccent,
                                contentColor = darkBackground,
                            ),
                            shape = RoundedCornerShape(12.dp),
                        ) { Text("Редактировать") }
                        Spacer(Modifier.height(12.dp))
                        // The onLogout callback goes to the view model, which decides whether it
                        // is called and when.
                        OutlinedButton(
                            onClick = { viewModel.logout(onLogout) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(52.dp),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = redAlert),
                            shape = RoundedCornerShape(12.dp),
                        ) { Text("Выйти") }
                    }

                    // The bottom space keeps the last button clear of the scroll end.
                    Spacer(Modifier.height(32.dp))
                }
            }
        }
    }
}

/** Поле ввода в режиме редактирования. */
@Composable
private fun ProfileEditField(label: String, value: String, onChange: (String) -> Unit) {
    // A single-line outlined input with a gold focus colour. Its value is fully controlled by the
    // caller through value and onChange.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            cursorColor = goldAccent,
            focusedBorderColor = goldAccent,
            unfocusedBorderColor = dividerColor,
            focusedLabelColor = goldAccent,
        ),
    )
}

/**
 * Строка «Лейбл: Значение».
 * Лейбл — мелкий, значение — крупнее и жирнее, внизу тонкая линия-разделитель.
 */
@Composable
internal fun ProfileReadOnlyField(label: String, value: String) {
    // Internal visibility lets other screens in the module reuse this row. Its content is simply
    // the label, the value and a divider stacked vertically.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, color = textHint, fontSize = 12.sp)
        Spacer(Modifier.height(2.dp))
        Text(value, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        // A 1dp full-width Box filled with dividerColor draws the thin separator under each row.
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(dividerColor))
    }
}
