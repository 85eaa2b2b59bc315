/*
 * Shows an inline password-reset row with a text field bound to the caller's newPassword state and
 * a submit button. Typing writes each change into that state. Clicking the button hands the
 * current text to onResetPassword, then clears the field and hides the row through
 * showPasswordReset.
 */
package com.lorsaza.app.ui.admin

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lorsaza.app.ui.theme.amberWarn
import com.lorsaza.app.ui.theme.dividerColor
import com.lorsaza.app.ui.theme.goldAccent

class AdminUserCardPasswordResetContent(
    private val onResetPassword: (String) -> Unit,
    private val newPassword: MutableState<String>,
    private val showPasswordReset: MutableState<Boolean>,
) {
    /**
     * As an extension on AnimatedVisibilityScope, this can only be called inside an
     * AnimatedVisibility content block, though the body uses none of the scope's members.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        Row(
            modifier = Modifier.padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedTextField(
                value = newPassword.value, 
                onValueChange = { newPassword.value = it },
                modifier = Modifier.weight(1f), 
                label = { Text("Новый пароль", style = MaterialTheme.typography.bodySmall) }, 
                singleLine = true,
                shape = RoundedCornerShape(8.dp), 
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = goldAccent, 
                    unfocusedBorderColor = dividerColor
                )
            )
            Spacer(modifier = Modifier.width(8.dp))
            Button(
                onClick = { 
                    onResetPassword(newPassword.value)
                    newPassword.value = "" 
                    showPasswordReset.value = false
                }, 
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = amberWarn),
            ) { Text("Установить", fontWeight = FontWeight.Bold) }
        }
    }
}
