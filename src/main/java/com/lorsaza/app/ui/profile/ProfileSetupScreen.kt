/*
 * Renders the first-time profile form as one scrolling column: an avatar picker, rank, name, birth
 * date, unit, position and phone fields, a save error, the save button and a progress indicator.
 * Every field shows a value from the view model's state and sends each edit to that view model's
 * handler, so the screen keeps no form values of its own. Per-field error messages come from the
 * same state and appear under their fields. Saving starts from the button, and its outcome returns
 * through the saveSuccess flag, which leads to onSetupComplete.
 */
package com.lorsaza.app.ui.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.lorsaza.app.ui.theme.goldAccent
import com.lorsaza.app.ui.theme.redAlert
import com.lorsaza.app.ui.theme.textHint
import com.lorsaza.app.ui.theme.textPrimary
import com.lorsaza.app.util.MilitaryData

/**
 * Первичное заполнение профиля после входа.
 *
 * @param onSetupComplete Called once the avatar and the profile are saved.
 */
@Composable
fun ProfileSetupScreen(
    onSetupComplete: () -> Unit,
    viewModel: ProfileSetupViewModel = hiltViewModel()
) {
    // collectAsStateWithLifecycle stops collecting while the screen is below the started state,
    // and the latest state is picked up again on return.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The context is read during composition because onSaveClick takes it as an argument and
    // LocalContext cannot be read inside the click lambda.
    val context = LocalContext.current

    // Лаунчер выбора изображения из галереи
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.onAvatarSelected(uri.toString())
    }

    // Keyed on saveSuccess, the effect runs again only when the flag changes, so a true value
    // calls onSetupComplete once per change rather than on every recomposition, and a false value
    // does nothing.
    LaunchedEffect(state.saveSuccess) {
        if (state.saveSuccess) onSetupComplete()
    }

    // System-bar and keyboard insets are applied before verticalScroll, so the scrolling area
    // shrinks above the keyboard and lower fields can still be scrolled into view, while the
    // padding after it lies inside the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(darkBackground)
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Заполните профиль", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))

        // ── Фото профиля ──────────────────────────────────────────
        Box(
            modifier = Modifier
                .size(120.dp)
                .clip(CircleShape)
                .background(darkSurfaceVariant)
                .border(2.dp, if (state.avatarError != null) redAlert else goldAccent, CircleShape)
                .semantics { contentDescription = "Выбрать аватар" }
                .clickable(enabled = !state.isLoading) { imagePicker.launch("image/*") },
            contentAlignment = Alignment.Center
        ) {
            // avatarUri holds the string form of the picked content Uri, and the earlier clip
            // crops the image to the circle; while it is null, the add-photo icon is shown
            // instead.
            if (state.avatarUri != null) {
                AsyncImage(
                    model = state.avatarUri,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Icon(
                    imageVector = Icons.Default.AddAPhoto,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = textHint
                )
            }
        }
        // The spacer sits inside let with the message, so without an avatar error no gap is added
        // under the avatar.
        state.avatarError?.let {
            Spacer(Modifier.height(4.dp))
            Text(it, color = redAlert, fontSize = 12.sp)
        }
        Spacer(Modifier.height(16.dp))

        // ── Поля ──────────────────────────────────────────────────
        AutocompleteField(
            value = state.rank,
            label = "Звание",
            options = MilitaryData.ranks,
            error = state.rankError,
            onValueChange = viewModel::onRankSelected
        )
        Spacer(Modifier.height(12.dp))
        ProfileTextField(
            label = "Фамилия",
            value = state.lastName,
            error = state.lastNameError,
            onValueChange = viewModel::onLastNameChanged
        )
        Spacer(Modifier.height(12.dp))
        ProfileTextField(
            label = "Имя",
            value = state.firstName,
            error = state.firstNameError,
            onValueChange = viewModel::onFirstNameChanged
        )
        Spacer(Modifier.height(12.dp))
        ProfileTextField(
            label = "Отчество",
            value = state.patronymic,
            error = state.patronymicError,
            onValueChange = viewModel::onPatronymicChanged
        )
        Spacer(Modifier.height(12.dp))
        // The birth date reaches the view model only as yyyy-MM-dd text chosen in the dialog,
        // never as typed text.
        DatePickerField(
            value = state.birthDate,
            label = "Дата рождения",
            error = state.birthDateError,
            onValueSelected = viewModel::onBirthDateSelected
        )
        Spacer(Modifier.height(12.dp))
        // Rank, unit and position suggest entries from MilitaryData, but typed text that matches
        // no entry is still passed to the handler.
        AutocompleteField(
            value = state.unit,
            label = "Подразделение",
            options = MilitaryData.units,
            error = state.unitError,
            onValueChange = viewModel::onUnitSelected
        )
        Spacer(Modifier.height(12.dp))
        AutocompleteField(
            value = state.position,
            label = "Должность",
            options = MilitaryData.positions,
            error = state.positionError,
            onValueChange = viewModel::onPositionSelected
        )
        Spacer(Modifier.height(12.dp))
        // The phone uses the plain text field with the default keyboard, and the only message
        // shown under it is phoneError from state.
        ProfileTextField(
            label = "Телефон",
            value = state.phone,
            error = state.phoneError,
            onValueChange = viewModel::onPhoneChanged
        )
        Spacer(Modifier.height(24.dp))

        // ── Ошибка сохранения ─────────────────────────────────────
        state.saveError?.let {
            // The save error sits above the button, and its spacer appears only together with the
            // message.
            Text(it, color = redAlert, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(12.dp))
        }

        // The button and the avatar picker are both disabled while isLoading, so no second save or
        // new avatar can start during one in progress; the text fields stay editable.
        Button(
            onClick = { viewModel.onSaveClick(context) },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            enabled = !state.isLoading,
            colors = ButtonDefaults.buttonColors(
                containerColor = goldAccent,
                contentColor = darkBackground
            ),
            shape = RoundedCornerShape(12.dp)
        ) { Text("Сохранить") }

        // The indicator is added below the button only while loading, which pushes the bottom
        // spacer down.
        if (state.isLoading) {
            Spacer(Modifier.height(16.dp))
            CircularProgressIndicator(modifier = Modifier.size(32.dp), color = goldAccent)
        }
        Spacer(Modifier.height(32.dp))
    }
}
