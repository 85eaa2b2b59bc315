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
import com.lorsaza.app.ui.theme.AmberWarn
import com.lorsaza.app.ui.theme.DarkSurface
import com.lorsaza.app.ui.theme.DividerColor
import com.lorsaza.app.ui.theme.GoldAccent
import com.lorsaza.app.ui.theme.RedAlert
import com.lorsaza.app.ui.theme.RedSoft
import com.lorsaza.app.ui.theme.TextPrimary
import com.lorsaza.app.ui.theme.TextSecondary

@Composable
private fun AdminUserCardContent(
    user: AdminUserResponse,
    onToggleAdmin: () -> Unit,
    showPasswordReset: MutableState<Boolean>,
    onImpersonate: () -> Unit,
    showDeleteConfirm: MutableState<Boolean>,
    onResetPassword: (String) -> Unit,
    newPassword: MutableState<String>,
    onDelete: () -> Unit
) {
    Column(modifier = Modifier.padding(top = 12.dp)) {
        HorizontalDivider(color = DividerColor)
        Spacer(Modifier.height(12.dp))

        AdminDetail("Пароль", user.passwordPlain)
        AdminDetail("Подразделение", user.unit ?: "—")
        AdminDetail(
            "Должность",
            user.position ?: "—"
        )
        AdminDetail("Телефон", user.phone ?: "—")
        AdminDetail(
            "Статус",
            if (user.isOnline) "В сети" else "Не в сети (${user.lastSeen?.take(16) ?: "—"})"
        )

        Spacer(Modifier.height(12.dp))

        // Action buttons
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(
                onClick = { showPasswordReset.value = !showPasswordReset.value },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = AmberWarn),
                content = @Composable { Text("Сброс пароля", fontSize = 11.sp) }
            )
            OutlinedButton(
                onClick = onToggleAdmin,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = if (user.isAdmin) RedSoft else GoldAccent
                ),
                content = { Text(if (user.isAdmin) "Снять права" else "Права админа", fontSize = 11.sp) }
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(
                onClick = onImpersonate,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = GoldAccent),
                content = @Composable { Text("Вход", fontSize = 11.sp) }
            )
            OutlinedButton(
                onClick = { showDeleteConfirm.value = true },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = RedAlert),
                content = { Text("Удалить", fontSize = 11.sp) }
            )
        }

        // Password reset inline form
        AnimatedVisibility(
            visible = showPasswordReset.value,
        ) {
            AdminUserPasswordResetForm(
                onResetPassword,
                newPassword,
                showPasswordReset
            )
        }

        // Delete confirmation dialog
        if (showDeleteConfirm.value) {
            AlertDialog(
                onDismissRequest = { showDeleteConfirm.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        showDeleteConfirm.value = false
                        onDelete()
                    }) {
                        Text(
                            "Удалить",
                            color = RedAlert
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
                        color = TextPrimary
                    )
                },
                text = {
                    Text(
                        "Это действие нельзя отменить.",
                        color = TextSecondary
                    )
                },
                containerColor = DarkSurface
            )
        }
    }
}
