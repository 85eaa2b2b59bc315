/*
 * Renders an admin panel that lists users from AdminViewModel state and lets an admin refresh,
 * create, edit, delete, reset passwords, toggle admin rights and impersonate. Each card action
 * calls a view model method with the card's user id, and the screen learns the outcome only
 * through flags in the collected state. The screen holds which dialog is open in its own
 * remembered state, not in the view model. Dialogs never close themselves after a create or save:
 * effects watching createUserSuccess and editSuccess close them and then call the view model's
 * clear methods, so the next success can fire again.
 */
package com.lorsaza.app.ui.admin

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorsaza.app.data.remote.dto.AdminUpdateUserRequest
import com.lorsaza.app.data.remote.dto.AdminUserResponse
import com.lorsaza.app.ui.profile.ProfileTextField
import com.lorsaza.app.ui.theme.cardDark
import com.lorsaza.app.ui.theme.darkBackground
import com.lorsaza.app.ui.theme.darkSurface
import com.lorsaza.app.ui.theme.dividerColor
import com.lorsaza.app.ui.theme.goldAccent
import com.lorsaza.app.ui.theme.oliveGreen
import com.lorsaza.app.ui.theme.onlineDot
import com.lorsaza.app.ui.theme.redAlert
import com.lorsaza.app.ui.theme.textHint
import com.lorsaza.app.ui.theme.textPrimary
import com.lorsaza.app.ui.theme.textSecondary

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminScreen(
    onBack: () -> Unit,
    onImpersonated: () -> Unit,
    viewModel: AdminViewModel = hiltViewModel()
) {
    // Collection is lifecycle-aware, so the screen recomposes on each new AdminState emission
    // while the lifecycle is at least STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Held with remember, not rememberSaveable, so the open dialog is lost on a configuration
    // change.
    var showCreateDialog by remember { mutableStateOf(false) }
    // Holds the user object captured when Edit was tapped. The edit dialog shows while this is
    // non-null and reads this captured value, not later list updates.
    var editingUser by remember { mutableStateOf<AdminUserResponse?>(null) }

    // Keyed on the flag, so the effect restarts only when it changes, and onImpersonated runs only
    // when it turns true. Repeated recompositions while it stays true do not call it again.
    LaunchedEffect(state.impersonateSuccess) {
        if (state.impersonateSuccess) {
            onImpersonated()
        }
    }

    // The flag is cleared right after closing the dialog. If it stayed true, a second successful
    // save would not change the key, the effect would not restart, and the dialog would stay open.
    LaunchedEffect(state.editSuccess) {
        if (state.editSuccess) {
            editingUser = null
            viewModel.clearEditSuccess()
        }
    }

    Scaffold(
        containerColor = darkBackground,
        topBar = {
            TopAppBar(
                title = { Text("Админ-панель", color = textPrimary) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, "Назад", tint = textPrimary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = darkSurface),
                actions = {
                    AdminTopBarContent(viewModel)
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { showCreateDialog = true },
                containerColor = goldAccent,
                contentColor = darkBackground
            ) {
                Icon(Icons.Default.Add, "Добавить пользователя")
            }
        }
    ) { padding ->
        if (state.isLoading) {
            // While loading, the spinner replaces the whole list, header included, so any error
            // text is hidden until loading ends.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = goldAccent)
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The header is the first lazy item, so the user count and error scroll with the
                // list.
                item { AdminScreenHeader(state) }

                // Keying by id keeps each card's remembered state (expanded, dialogs, typed
                // password) with its user when rows move or are removed. LazyColumn requires these
                // keys to be unique. The toggle sends the inverse of the current flag, so a user
                // with isAdmin true is sent false.
                items(state.users, key = { it.id }) { user ->
                    AdminUserCard(
                        user = user,
                        onResetPassword = { password -> viewModel.resetPassword(user.id, password) },
                        onToggleAdmin = { viewModel.toggleAdmin(user.id, !user.isAdmin) },
                        onDelete = { viewModel.deleteUser(user.id) },
                        onImpersonate = { viewModel.impersonateUser(user.id) },
                        onEdit = { editingUser = user }
                    )
                }
            }
        }
    }

    // Dismissing clears the create result before hiding. Otherwise a leftover createUserSuccess
    // would close the dialog as soon as it is reopened, and a leftover error would show on an
    // empty form.
    if (showCreateDialog) {
        CreateUserDialog(
            state = state,
            onDismiss = {
                viewModel.clearCreateUserResult()
                showCreateDialog = false
            },
            onCreate = { callsign, password ->
                viewModel.createUser(callsign, password)
            }
        )
    }

    // Saving does not close this dialog. It closes when editSuccess turns true and the effect
    // above sets editingUser back to null.
    editingUser?.let { user ->
        EditUserDialog(
            user = user,
            onDismiss = { editingUser = null },
            onSave = { request -> viewModel.updateUser(user.id, request) }
        )
    }
}

/**
 * The refresh action only asks the view model to reload, and any loading state comes back through
 * AdminState.
 */
@Composable
private fun AdminTopBarContent(model: AdminViewModel) {
    IconButton(onClick = { model.loadUsers() }) {
        Icon(Icons.Default.Refresh, "Обновить", tint = goldAccent)
    }
}

/**
 * Shows the size of the current list, not a server-side total, plus the view model's error message
 * when one is set.
 */
@Composable
private fun AdminScreenHeader(state: AdminState) {
    Column(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        Text("Пользователей: ${state.users.size}", color = textSecondary, fontSize = 13.sp)
        if (state.error != null) {
            Spacer(Modifier.height(4.dp))
            Text(state.error, color = redAlert, fontSize = 13.sp)
        }
    }
}

/**
 * Each card keeps its own expanded flag, reset dialog, delete dialog and password text in
 * remembered state. Because the list keys items by user id, this state stays with the same user
 * across list changes.
 */
@Composable
private fun AdminUserCard(
    user: AdminUserResponse,
    onResetPassword: (String) -> Unit,
    onToggleAdmin: () -> Unit,
    onDelete: () -> Unit,
    onImpersonate: () -> Unit,
    onEdit: () -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    // These are kept as MutableState objects, not delegated properties, so the action panel can
    // both read and write them.
    val showPasswordReset = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val newPassword = remember { mutableStateOf("") }

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = cardDark),
        shape = RoundedCornerShape(12.dp)
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(
                            when {
                                // Only the online flag picks the avatar colour. Every other user
                                // gets oliveGreen.
                                user.isOnline -> onlineDot
                                else -> oliveGreen
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The first two characters of the callsign, upper-cased, for example "волк"
                    // gives "ВО". A one-character callsign shows that character, and an empty one
                    // shows nothing.
                    Text(user.callsign.take(2).uppercase(), color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }

                Spacer(Modifier.width(12.dp))

                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(user.callsign, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        if (user.isAdmin) {
                            Spacer(Modifier.width(8.dp))
                            Box(
                                Modifier
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(goldAccent.copy(alpha = 0.2f)).padding(horizontal = 6.dp, vertical = 2.dp)
                            ) {
                                Text("АДМИН", color = goldAccent, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                    // Null parts become empty strings before joining. Trim only removes outer
                    // spaces, so a missing middle part leaves a double space: rank "Сержант",
                    // lastName null and firstName "Пётр" gives "Сержант  Пётр". If all three are
                    // null, "  " trims to empty and the placeholder is shown.
                    val rank = user.rank ?: ""
                    val lastName = user.lastName ?: ""
                    val firstName = user.firstName ?: ""
                    val fullName = "$rank $lastName $firstName".trim()
                    Text(
                        text = fullName.ifEmpty { "Профиль не заполнен" },
                        color = textSecondary,
                        fontSize = 12.sp
                    )
                }

                // Flipping the flag drives both the arrow icon and its content description, as
                // well as the visibility of the action panel.
                IconButton(onClick = { expanded = !expanded }) {
                    Icon(
                        if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                        if (expanded) "Свернуть" else "Развернуть",
                        tint = textSecondary
                    )
                }
            }

            // The actions leave composition when collapsed. The dialog flags and password text
            // live in this card, so they survive collapsing and expanding again.
            AnimatedVisibility(visible = expanded) {
                AdminUserCardActions(
                    user = user,
                    onToggleAdmin = onToggleAdmin,
                    showPasswordReset = showPasswordReset,
                    onImpersonate = onImpersonate,
                    showDeleteConfirm = showDeleteConfirm,
                    onResetPassword = onResetPassword,
                    newPassword = newPassword,
                    onDelete = onDelete,
                    onEdit = onEdit
                )
            }
        }
    }
}

/**
 * Forwards every argument unchanged to AdminUserCardContent, handing it the card's shared
 * MutableState holders so it can open dialogs and edit the password text.
 */
@Composable
private fun AdminUserCardActions(
    user: AdminUserResponse,
    onToggleAdmin: () -> Unit,
    showPasswordReset: MutableState<Boolean>,
    onImpersonate: () -> Unit,
    showDeleteConfirm: MutableState<Boolean>,
    onResetPassword: (String) -> Unit,
    newPassword: MutableState<String>,
    onDelete: () -> Unit,
    onEdit: () -> Unit
) {
    AdminUserCardContent(
        user = user,
        onToggleAdmin = onToggleAdmin,
        showPasswordReset = showPasswordReset,
        onImpersonate = onImpersonate,
        showDeleteConfirm = showDeleteConfirm,
        onResetPassword = onResetPassword,
        newPassword = newPassword,
        onDelete = onDelete,
        onEdit = onEdit
    )
}

/**
 * Draws one label and value row, with ": " added after the label, for example "Телефон" becomes
 * "Телефон: " before the value.
 */
@Composable
internal fun AdminDetail(label: String, value: String) {
    // Top alignment keeps the label on the first line when a long value wraps.
    Row(Modifier.padding(vertical = 2.dp), Arrangement.Start, verticalAlignment = Alignment.Top) {
        Text("$label: ", color = textHint, fontSize = 13.sp)
        Text(value, color = textPrimary, fontSize = 13.sp)
    }
}

/**
 * Sends the raw field text to onCreate with no trimming or emptiness check here. Success and error
 * are read back from the shared AdminState.
 */
@Composable
private fun CreateUserDialog(
    state: AdminState,
    onDismiss: () -> Unit,
    onCreate: (callsign: String, password: String) -> Unit
) {
    // The fields are remembered inside the dialog, which leaves composition when hidden, so each
    // reopening starts with empty fields.
    var callsign by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    // Close dialog when user created successfully
    if (state.createUserSuccess) {
        // The effect enters composition when the flag first becomes true and runs once. onDismiss
        // then clears the result in the view model and hides the dialog, so the effect is not
        // repeated.
        LaunchedEffect(Unit) { onDismiss() }
    }

    // Tapping outside or pressing back calls the same onDismiss as Cancel, so it also clears the
    // create result.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = darkSurface,
        title = { Text("Новый пользователь", color = textPrimary) },
        text = {
            Column {
                OutlinedTextField(
                    value = callsign,
                    onValueChange = { callsign = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Позывной") },
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        cursorColor = goldAccent,
                        focusedBorderColor = goldAccent,
                        unfocusedBorderColor = dividerColor
                    )
                )
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Пароль") },
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        cursorColor = goldAccent,
                        focusedBorderColor = goldAccent,
                        unfocusedBorderColor = dividerColor
                    )
                )

                // The error text comes from the view model, so it stays visible until a later
                // result replaces it or the dialog is dismissed.
                if (state.createUserError != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(state.createUserError, color = redAlert, fontSize = 13.sp)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onCreate(callsign, password) },
                colors = ButtonDefaults.buttonColors(containerColor = goldAccent, contentColor = darkBackground)
            ) {
                Text("Создать")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Отмена", color = textSecondary) }
        }
    )
}

/**
 * Edits a user's profile fields; the caller closes it when the save succeeds.
 */
@Composable
private fun EditUserDialog(
    user: AdminUserResponse,
    onDismiss: () -> Unit,
    onSave: (AdminUpdateUserRequest) -> Unit
) {
    // Null profile fields start as empty strings. remember has no key, so the fields are filled
    // from the user only on first composition, and later changes to that user do not reset what
    // was typed.
    var rank by remember { mutableStateOf(user.rank ?: "") }
    var lastName by remember { mutableStateOf(user.lastName ?: "") }
    var firstName by remember { mutableStateOf(user.firstName ?: "") }
    var patronymic by remember { mutableStateOf(user.patronymic ?: "") }
    var birthDate by remember { mutableStateOf(user.birthDate ?: "") }
    var unit by remember { mutableStateOf(user.unit ?: "") }
    var position by remember { mutableStateOf(user.position ?: "") }
    var phone by remember { mutableStateOf(user.phone ?: "") }

    // On save, all eight fields are sent as strings, with empty strings for blanks and never null.
    // Every field is included, whether or not it was changed.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = darkSurface,
        title = { Text("Профиль: ${user.callsign}", color = textPrimary) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Each field writes its text straight back into its own local state, and nothing
                // is sent until Save is pressed.
                ProfileTextField("Воинское звание", rank) { rank = it }
                ProfileTextField("Фамилия", lastName) { lastName = it }
                ProfileTextField("Имя", firstName) { firstName = it }
                ProfileTextField("Отчество", patronymic) { patronymic = it }
                // The date is free text. The year-month-day format is only hinted by the label and
                // is not checked before sending.
                ProfileTextField("Дата рождения (ГГГГ-ММ-ДД)", birthDate) { birthDate = it }
                ProfileTextField("Подразделение", unit) { unit = it }
                ProfileTextField("Должность", position) { position = it }
                ProfileTextField("Телефон", phone) { phone = it }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    onSave(
                        AdminUpdateUserRequest(
                            rank = rank,
                            lastName = lastName,
                            firstName = firstName,
                            patronymic = patronymic,
                            birthDate = birthDate,
                            unit = unit,
                            position = position,
                            phone = phone
                        )
                    )
                },
                colors = ButtonDefaults.buttonColors(containerColor = goldAccent, contentColor = darkBackground)
            ) {
                Text("Сохранить")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Отмена", color = textSecondary) }
        }
    )
}
