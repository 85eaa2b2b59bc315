/*
 * Shows the cancel action of a delete prompt, a text button that only sets the shared
 * showDeleteConfirm flag to false, closing the prompt without deleting anything.
 */
package com.lorsaza.app.ui.admin

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class AdminUserCardDeleteConfirmTextContent(private val showDeleteConfirm: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { showDeleteConfirm.value = false }) {
            Text("取消", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
