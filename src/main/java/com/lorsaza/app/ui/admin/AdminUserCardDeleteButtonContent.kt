/*
 * Shows the confirming button of a delete prompt. A click runs the given delete callback and then
 * closes the prompt through the shared showDeleteConfirm flag.
 */
package com.lorsaza.app.ui.admin

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import com.lorsaza.app.ui.theme.redAlert

class AdminUserCardDeleteButtonContent(
    private val onDelete: () -> Unit,
    private val showDeleteConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = { 
                onDelete()
                showDeleteConfirm.value = false 
            },
            colors = ButtonDefaults.buttonColors(containerColor = redAlert, contentColor = Color.White)
        ) { Text("确认删除") }
    }
}
