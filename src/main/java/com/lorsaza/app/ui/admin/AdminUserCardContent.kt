/*
 * Shows the expanded part of an admin's user card: detail rows, action buttons, an inline
 * password-reset form and a delete confirmation dialog. The caller owns the three MutableState
 * values. This code flips showPasswordReset and showDeleteConfirm and passes newPassword on to the
 * reset form. Toggling admin, impersonating, editing and deleting are handed to the caller's
 * callbacks. onDelete runs only after the dialog is confirmed.
 */
package com.lorsaza.app.ui.admin

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsaza.app.data.remote.dto.AdminUserResponse
import com.lorsaza.app.ui.theme.amberWarn
import com.lorsaza.app.ui.theme.darkSurface
import com.lorsaza.app.ui.theme.dividerColor
import com.lorsaza.app.ui.theme.goldAccent
import com.lorsaza.app.ui.theme.redAlert
import com.lorsaza.app.ui.theme.redSoft
import com.lorsaza.app.ui.theme.textPrimary
import com.lorsaza.app.ui.theme.textSecondary

/**
 * State is hoisted into the parameters, so the card keeps no state of its own. The same
 * MutableState instances must be passed on each recomposition, or an open form or dialog will
 * reset.
 */
@Composable
internal fun AdminUserCardContent(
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
    Column(modifier = Modifier.padding(top = 12.dp)) {
        HorizontalDivider(color = dividerColor)
        Spacer(Modifier.height(12.dp))

        // A null field shows a dash, so every row always has a value.
        AdminDetail("Подразделение", user.unit ?: "—")
        AdminDetail(
            "Должность",
            user.position ?: "—"
        )
        AdminDetail("Телефон", user.phone ?: "—")
        // take(16) keeps at most the first 16 characters of lastSeen, and a shorter string is
        // shown whole. A null lastSeen shows a dash inside the parentheses.
        AdminDetail(
            "Статус",
            if (user.isOnline) "В сети" else "Не в сети (${user.lastSeen?.take(16) ?: "—"})"
        )

        Spacer(Modifier.height(12.dp))

        // Action buttons
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // This button toggles the flag, so a second press hides the form again. It does not
            // clear newPassword, so any typed text stays there for the next time the form opens.
            OutlinedButton(
                onClick = { showPasswordReset.value = !showPasswordReset.value },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = amberWarn),
                content = { Text("Сброс пароля", fontSize = 11.sp) }
            )
            // The label and colour come from user.isAdmin at the time of composition. This code
            // does not change isAdmin, so the label only switches once the caller supplies an
            // updated user.
            OutlinedButton(
                onClick = onToggleAdmin,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = if (user.isAdmin) redSoft else goldAccent
                ),
                content = { Text(if (user.isAdmin) "Снять права" else "Права админа", fontSize = 11.sp) }
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(
                onClick = onImpersonate,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = goldAccent),
                content = { Text("Вход", fontSize = 11.sp) }
            )
            // This button only opens the dialog below and does not call onDelete.
            OutlinedButton(
                onClick = { showDeleteConfirm.value = true },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = redAlert),
                content = { Text("Удалить", fontSize = 11.sp) }
            )
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = onEdit,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = goldAccent),
            content = { Text("Редактировать", fontSize = 11.sp) }
        )

        // Password reset inline form
        AnimatedVisibility(
            visible = showPasswordReset.value,
        ) {
            // The reset content receives the same newPassword and showPasswordReset instances this
            // card holds, so changes it makes to them are seen here too. with(...) { invoke() }
            // calls its invoke with that instance as the receiver.
            with(
                AdminUserCardPasswordResetContent(
                    onResetPassword,
                    newPassword,
                    showPasswordReset
                )
            ) { invoke() }
        }

        // Delete confirmation dialog
        if (showDeleteConfirm.value) {
            // The dialog is composed only while the flag is true. Dismissing, cancelling and
            // confirming each set it back to false. Confirm clears the flag before calling
            // onDelete, so the dialog closes even if the user's card leaves the list.
            AlertDialog(
                onDismissRequest = { showDeleteConfirm.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        showDeleteConfirm.value = false
                        onDelete()
                    }) {
                        Text(
                            "Удалить",
                            color = redAlert
                        )
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showDeleteConfirm.value = false }) {
                        Text("Отмена")
                    }
                },
                title = {
                    Text(
                        "Удалить пользователя?",
                        color = textPrimary
                    )
                },
                text = {
                    Text(
                        "Это действие нельзя отменить.",
                        color = textSecondary
                    )
                },
                containerColor = darkSurface
            )
        }
    }
}
