/*
 * Shows an error message in the alert colour over a gold retry button, centred in a column that
 * does not itself fill its parent. The button only calls onRetry; clearing the message and
 * reloading are left to the caller, which also decides where the column sits.
 */
package com.lorsaza.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorsaza.app.ui.theme.darkBackground
import com.lorsaza.app.ui.theme.goldAccent
import com.lorsaza.app.ui.theme.redAlert

/** A load error with "Повторить", shown where a list or profile could not be loaded. */
@Composable
fun ErrorRetry(message: String, onRetry: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = redAlert)
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = onRetry,
            colors = ButtonDefaults.buttonColors(
                containerColor = goldAccent,
                contentColor = darkBackground,
            ),
        ) { Text("Повторить") }
    }
}
