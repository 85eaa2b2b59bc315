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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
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
import com.lorsaza.app.data.remote.dto.AdminUserResponse
import com.lorsaza.app.ui.theme.CardDark
import com.lorsaza.app.ui.theme.DarkBackground
import com.lorsaza.app.ui.theme.DarkSurface
import com.lorsaza.app.ui.theme.DividerColor
import com.lorsaza.app.ui.theme.GoldAccent
import com.lorsaza.app.ui.theme.OliveGreen
import com.lorsaza.app.ui.theme.OnlineDot
import com.lorsaza.app.ui.theme.RedAlert
import com.lorsaza.app.ui.theme.TextHint
import com.lorsaza.app.ui.theme.TextPrimary
import com.lorsaza.app.ui.theme.TextSecondary

@Composable
fun AdminScreen(
    onBack: () -> Unit,
    viewModel: AdminViewModel = hiltViewModel()
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    var showCreateDialog by remember { mutableStateOf(false) }

    // Keyed on the flag, so the effect restarts only when it changes, and onBack runs only when it
    // turns true. Repeated recompositions while it stays true do not call onBack again.
    LaunchedEffect(state.impersonateSuccess) {
        if (state.impersonateSuccess) {
            onBack()
        }
    }

    Scaffold(
        containerColor = DarkBackground,
        topBar = {
            TopAppBar(
                title = {},
                colors = TopAppBarDefaults.topAppBarColors(containerColor = DarkSurface),
                actions = {
                    AdminTopBarContent(viewModel)
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { showCreateDialog = true },
                containerColor = GoldAccent,
                contentColor = DarkBackground
            ) {
            }
        }
    ) { padding ->
        if (state.isLoading) {
            // While loading, the spinner replaces the whole list, header included.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = GoldAccent)
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The header is the first lazy item, so it scrolls away with the users instead of
                // staying pinned.
                item { AdminScreenHeader(state) }

                // Ids must be unique, because LazyColumn throws on duplicate keys. Stable keys
                // keep each card's remembered expanded and dialog state with the same user when
                // the list reorders.
                items(state.users, key = { it.id }) { user ->
                    AdminUserCard(
                        user = user,
                        onResetPassword = {},
                        onToggleAdmin = {},
                        onDelete = {},
                        onImpersonate = {}
                    )
                }
            }
        }
    }

    // The dialog's fields are remembered inside CreateUserDialog, so they start empty each time it
    // opens, since closing removes it from composition.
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
}

@Composable
private fun AdminTopBarContent(model: AdminViewModel) {
}

@Composable
private fun AdminScreenHeader(state: AdminState) {
}

@Composable
private fun AdminUserCard(
    user: AdminUserResponse,
    onResetPassword: (String) -> Unit,
    onToggleAdmin: () -> Unit,
    onDelete: () -> Unit,
    onImpersonate: () -> Unit
) {
    // These use plain remember, so they survive recomposition and scrolling within the keyed item
    // but are lost on configuration change.
    var expanded by remember { mutableStateOf(false) }
    var showPasswordReset by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var newPassword by remember { mutableStateOf("") }

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = CardDark),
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
                                // gets OliveGreen.
                                user.isOnline -> OnlineDot
                                else -> OliveGreen
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // take(2) never throws on short input. "alpha" shows "AL", "a" shows "A", and
                    // an empty callsign shows nothing.
                    Text(user.callsign.take(2).uppercase(), color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }

                Spacer(Modifier.width(12.dp))

                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(user.callsign, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        if (user.isAdmin) {
                            Spacer(Modifier.width(8.dp))
                            Box(
                                Modifier
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(GoldAccent.copy(alpha = 0.2f)).padding(horizontal = 6.dp, vertical = 2.dp)
                            ) {
                                Text("АДМИН", color = GoldAccent, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                    // Missing parts become empty strings. trim removes only outer spaces. Rank "R"
                    // and first name "F" with no last name give "R  F" with a double inner space,
                    // and all three missing give "", which shows the placeholder.
                    val rank = user.rank ?: ""
                    val lastName = user.lastName ?: ""
                    val firstName = user.firstName ?: ""
                    val fullName = "$rank $lastName $firstName".trim()
                    Text(
                        text = fullName.ifEmpty { "Профиль не заполнен" },
                        color = TextSecondary,
                        fontSize = 12.sp
                    )
                }

                IconButton(onClick = { expanded = !expanded }) {
                }
            }

            // The actions stay in composition until the exit animation ends, then are removed. The
            // card's own state outlives them.
            AnimatedVisibility(visible = expanded) {
                AdminUserCardActions(
                    user = user,
                    onToggleAdmin = onToggleAdmin,
                    showPasswordReset = showPasswordReset,
                    onImpersonate = onImpersonate,
                    showDeleteConfirm = showDeleteConfirm,
                    onResetPassword = onResetPassword,
                    newPassword = newPassword,
                    onDelete = onDelete
                )
            }
        }
    }
}

@Composable
private fun AdminUserCardActions(
    user: AdminUserResponse,
    onToggleAdmin: () -> Unit,
    showPasswordReset: Boolean,
    onImpersonate: () -> Unit,
    showDeleteConfirm: Boolean,
    onResetPassword: (String) -> Unit,
    newPassword: String,
    onDelete: () -> Unit
) {
}

@Composable
private fun AdminDetail(label: String, value: String) {
    // Arrangement.Start fills the horizontalArrangement slot positionally. Top alignment keeps the
    // label on the first line when a long value wraps.
    Row(Modifier.padding(vertical = 2.dp), Arrangement.Start, verticalAlignment = Alignment.Top) {
        Text("$label: ", color = TextHint, fontSize = 13.sp)
        Text(value, color = TextPrimary, fontSize = 13.sp)
    }
}

@Composable
private fun CreateUserDialog(
    state: AdminState,
    onDismiss: () -> Unit,
    onCreate: (callsign: String, password: String) -> Unit
) {
    var callsign by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    // Close dialog when user created successfully
    if (state.createUserSuccess) {
        // Keyed on Unit, so onDismiss fires once when the success flag becomes true and this
        // effect enters composition, not on every recomposition while the flag holds.
        LaunchedEffect(Unit) { onDismiss() }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = DarkSurface,
        text = {
            Column {
                OutlinedTextField(
                    value = callsign,
                    onValueChange = { callsign = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        cursorColor = GoldAccent,
                        focusedBorderColor = GoldAccent,
                        unfocusedBorderColor = DividerColor
                    )
                )
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        cursorColor = GoldAccent,
                        focusedBorderColor = GoldAccent,
                        unfocusedBorderColor = DividerColor
                    )
                )

                // The error text and its spacer appear only when an error is present, so the
                // dialog does not reserve space for it.
                if (state.createUserError != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(state.createUserError, color = RedAlert, fontSize = 13.sp)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onCreate(callsign, password) },
                colors = ButtonDefaults.buttonColors(containerColor = GoldAccent, contentColor = DarkBackground)
            ) {
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {}
        }
    )
}
