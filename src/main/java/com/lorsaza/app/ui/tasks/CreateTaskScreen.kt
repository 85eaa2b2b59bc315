package com.lorsaza.app.ui.tasks

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorsaza.app.ui.profile.AutocompleteField
import com.lorsaza.app.ui.profile.DatePickerField
import com.lorsaza.app.ui.profile.ProfileTextField
import com.lorsaza.app.ui.theme.cardDark
import com.lorsaza.app.ui.theme.darkBackground
import com.lorsaza.app.ui.theme.darkSurface
import com.lorsaza.app.ui.theme.dividerColor
import com.lorsaza.app.ui.theme.errorRed
import com.lorsaza.app.ui.theme.goldAccent
import com.lorsaza.app.ui.theme.textHint
import com.lorsaza.app.ui.theme.textPrimary
import com.lorsaza.app.ui.theme.textSecondary

/**
 * Экран постановки задачи с автокомплитом пользователей.
 * Исполнитель выбирается по позывному или ФИО.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateTaskScreen(
    onBack: () -> Unit,
    onTaskCreated: () -> Unit,
    viewModel: CreateTaskViewModel = hiltViewModel()
) {
    // The State object itself is kept, not just its value, because the map-marks card below
    // receives it. Reading through the `by` delegate on the next line still makes this screen
    // recompose on every emission.
    val stateHolder = viewModel.state.collectAsStateWithLifecycle()
    // Each read of `state` in this function goes through the delegate, so each field access sees
    // the latest emitted value of the view model's state.
    val state by stateHolder

    // The effect is keyed on `success`, so it restarts only when that flag flips. It calls
    // onTaskCreated once per change to true, not on every recomposition. If the screen leaves
    // composition and comes back while success is still true, the effect starts again and the
    // callback fires again.
    LaunchedEffect(state.success) { if (state.success) onTaskCreated() }

    // The Scaffold's content padding is applied first on the Column, before the scroll and the
    // 24dp inner padding, so scrolled content never slides under the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Постановка задачи", color = textPrimary) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // "Назад" is the content description, so accessibility services read it
                        // for the icon-only back button.
                        Icon(Icons.Default.ArrowBack, "Назад", tint = textPrimary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = darkSurface)
            )
        },
        containerColor = darkBackground
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // ── Заголовок ────────────────────────────────────────────────
            ProfileTextField(
                label = "Заголовок задачи",
                value = state.title,
                error = state.titleError,
                onValueChange = { viewModel.onTitleChanged(it) }
            )
            // Fixed 16dp gaps separate each form block; the last block before the error banner
            // uses 24dp instead.
            Spacer(Modifier.height(16.dp))

            // ── Описание ─────────────────────────────────────────────────
            OutlinedTextField(
                value = state.description,
                onValueChange = { viewModel.onDescriptionChanged(it) },
                label = { Text("Описание") },
                modifier = Modifier.fillMaxWidth(),
                minLines = 3, maxLines = 6,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = goldAccent, unfocusedBorderColor = dividerColor,
                    focusedLabelColor = goldAccent, cursorColor = goldAccent
                )
            )
            Spacer(Modifier.height(16.dp))

            // ── Исполнитель: автокомплит ─────────────────────────────────
            Text(
                "Исполнитель",
                color = textSecondary, fontSize = 13.sp,
                modifier = Modifier.padding(bottom = 8.dp)
            )

            // The hint replaces the picker only when the list is empty and loading has finished.
            // While users are still loading, the AutocompleteField is shown with no options.
            if (state.availableUsers.isEmpty() && !state.isLoadingUsers) {
                // Если список пуст — показываем сообщение
                Text(
                    "Нет доступных пользователей для назначения",
                    color = textHint, fontSize = 13.sp
                )
            } else {
                // Each option is built as callsign, dash, optional rank, then the non-null name
                // parts. For example, callsign "Sokol", rank "Captain", lastName "Petrov",
                // firstName "Ivan" and patronymic null give "Sokol — Captain Petrov Ivan". With
                // rank and all name parts null, trim turns "Sokol —  " into "Sokol —". The
                // selection lambda reads `state.availableUsers` again, so options and lookup use
                // the same list.
                AutocompleteField(
                    value = state.selectedUserCallsign,
                    label = "Выберите исполнителя (позывной или ФИО)",
                    options = state.availableUsers.map { user ->
                        // Формат: "позывной — звание ФИО"
                        val fullName = listOfNotNull(user.lastName, user.firstName, user.patronymic).joinToString(" ")
                        "${user.callsign} — ${user.rank ?: ""} $fullName".trim()
                    },
                    error = state.assigneeError,
                    onValueChange = { selected ->
                        // Находим пользователя по выбранной строке
                        // A picked option ("позывной — ...") names its user; typed text is matched
                        // as below.
                        val user = state.availableUsers.firstOrNull { selected.startsWith("${it.callsign} — ") }
                            ?: state.availableUsers.firstOrNull { u ->
                            // Пустые части ФИО не считаются совпадением
                            val matches = { part: String? -> !part.isNullOrEmpty() && selected.contains(part, ignoreCase = true) }
                            // This fallback runs only when no option prefix matched. It takes the
                            // first user, in list order, whose callsign starts the text
                            // (case-sensitive) or whose non-empty name part appears anywhere in it
                            // (case-insensitive). For example, typed "petrov" matches lastName
                            // "Petrov". The exact "callsign — " prefix in the first pass keeps
                            // "Sokol2 — …" from resolving to a user "Sokol". When neither pass
                            // finds a user, no view-model call is made.
                            selected.startsWith(u.callsign) ||
                            matches(u.lastName) ||
                            matches(u.firstName) ||
                            matches(u.patronymic)
                        }
                        if (user != null) viewModel.onUserSelected(user)
                    }
                )
            }
            // The deadline picker below passes a null error, so it never shows a validation
            // message of its own.
            Spacer(Modifier.height(16.dp))

            // ── Срок выполнения ───────────────────────────────────────────
            DatePickerField(
                label = "Срок выполнения",
                value = state.deadline,
                error = null,
                onValueSelected = { viewModel.onDeadlineSelected(it) }
            )
            // The card below builds CreateTaskColumnContent from the view model and the shared
            // state holder, then invokes it inside the card's column scope.
            Spacer(Modifier.height(16.dp))

            // ── Метки на карте ───────────────────────────────────────────
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = cardDark),
                // Called directly: as a Card slot the class fails (its compiled invoke lacks the
                // Function3 bridge Card calls).
                content = { CreateTaskColumnContent(viewModel, stateHolder)(this) }
            )
            // The test-attachment card follows, using the same shape and colours as the map-marks
            // card.
            Spacer(Modifier.height(16.dp))

            // ── Тест: прикрепить тест ────────────────────────────────────
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = cardDark)
            ) {
                // The inner padding here matches the card layout, so the label and the row line up
                // with the other blocks.
                Column(Modifier.padding(16.dp)) {
                    Text("Прикрепить тест", color = textSecondary, fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                    // The row's 8dp vertical padding is applied after `clickable`, so the padded
                    // area also responds to taps.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The label follows `selectedTestTitle`, while the colour here and the
                        // icon tint below follow `selectedTestId`. If an id is set without a
                        // title, the placeholder text appears in the primary colour.
                        Text(
                            state.selectedTestTitle ?: "Выбрать тест из базы...",
                            color = if (state.selectedTestId != null) textPrimary else goldAccent,
                            fontSize = 13.sp, fontWeight = FontWeight.Medium
                        )
                        Icon(Icons.Default.Add, null,
                            tint = if (state.selectedTestId != null) goldAccent else textHint,
                            modifier = Modifier.size(16.dp))
                        // The remove button exists only while a test id is set. Tapping it hands
                        // removal to the view model, and the row then returns to its placeholder
                        // look.
                        if (state.selectedTestId != null) {
                            IconButton(onClick = { viewModel.onTestRemoved() }, modifier = Modifier.size(20.dp)) {
                                Icon(Icons.Default.Close, null, tint = errorRed, modifier = Modifier.size(14.dp))
                            }
                        }
                    }
                }
            }

            // The 24dp gap separates the form fields from the error banner and the submit button.
            Spacer(Modifier.height(24.dp))

            // The banner animates in and out whenever `state.error` switches between null and
            // non-null.
            AnimatedVisibility(visible = state.error != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(errorRed.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
                        .border(1.dp, errorRed.copy(alpha = 0.4f), RoundedCornerShape(10.dp))
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Icon(Icons.Default.Warning, null, tint = errorRed, modifier = Modifier.size(18.dp))
                    // During the exit animation the content is still composed while `state.error`
                    // is already null; orEmpty lets the text render as blank in that moment.
                    Text(state.error.orEmpty(), color = errorRed, fontSize = 13.sp)
                }
                // Because this spacer sits inside AnimatedVisibility, the gap above the button
                // disappears together with the banner.
                Spacer(Modifier.height(16.dp))
            }

            // Disabling the button while `isCreating` is true keeps repeated taps from calling
            // onCreateTask again until the view model clears the flag.
            Button(
                onClick = { viewModel.onCreateTask() },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !state.isCreating,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = goldAccent, contentColor = darkBackground)
            ) {
                // While creating, a 20dp spinner in the background colour replaces the send icon,
                // so the button keeps its layout and only swaps content.
                if (state.isCreating) {
                    CircularProgressIndicator(Modifier.size(20.dp), darkBackground, strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("Создание...", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                } else {
                    // The send icon has no content description, because the label next to it
                    // already names the action.
                    Icon(Icons.Default.Send, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("Поставить задачу", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                }
            }
            // The 32dp bottom spacer leaves room below the button at the end of the scrollable
            // column.
            Spacer(Modifier.height(32.dp))
        }
    }
}
