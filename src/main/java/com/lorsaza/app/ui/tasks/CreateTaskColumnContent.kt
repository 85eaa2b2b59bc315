/*
 * Renders an editable list of map markers for the task-creation screen as an object that can be
 * passed wherever a ColumnScope content block is expected. On each composition it reads the
 * current CreateTaskState from the given State. It draws a header with an add button, then one
 * block of text fields per marker, then a hint when the list is empty. Every user action goes to
 * the view model: add, remove by index, or update by index with a copy of the marker that carries
 * the edited field. Each field's text comes from the state, so an edit shows on screen only after
 * the view model publishes a state containing it.
 */
package com.lorsaza.app.ui.tasks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsaza.app.ui.theme.dividerColor
import com.lorsaza.app.ui.theme.goldAccent
import com.lorsaza.app.ui.theme.textHint
import com.lorsaza.app.ui.theme.textPrimary
import com.lorsaza.app.ui.theme.textSecondary

/**
 * Keeps only the view model and the state handle, so one instance can be built and invoked as
 * content; nothing else is stored between compositions.
 */
internal class CreateTaskColumnContent(
    private val viewModel: CreateTaskViewModel,
    private val state: State<CreateTaskState>
) : @Composable (ColumnScope) -> Unit {
    /**
     * The ColumnScope argument is not used; the nested Column below supplies its own scope for its
     * children.
     */
    @Composable
    override fun invoke(
        columnScope: ColumnScope
    ): Unit {
        // The 16.dp padding frames the whole section, and children stack from the top, aligned to
        // the start edge.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The header row holds an icon, the title, a flexible gap and the add button, all
            // centred vertically.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.LocationOn,
                    null,
                    tint = goldAccent
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "Метки на карте",
                    color = textPrimary,
                    fontWeight = FontWeight.SemiBold
                )
                // This is the only weighted child in the row, so it takes all the width left over
                // and pushes the add button to the far end.
                Spacer(Modifier.weight(1f))
                // addMarker takes no arguments, so the view model decides what a new marker holds;
                // it appears here once the published state includes it.
                TextButton(
                    onClick = { viewModel.addMarker() },
                    content = { Text("Добавить") }
                )
            }
            Spacer(Modifier.height(8.dp))
            // Reading state.value during composition subscribes this content to the state, so any
            // change to markers recomposes the list. Items are drawn in list order and known only
            // by their index i, which every callback below captures.
            state.value.markers.forEachIndexed { i, marker ->
                Column(modifier = Modifier.padding(bottom = 12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The number shown is 1-based: index 0 shows as 1 and index 2 as 3. After
                        // a removal, the markers below move up and are renumbered.
                        Text(
                            text = "Метка ${i + 1}",
                            modifier = Modifier.weight(1f),
                            color = textSecondary,
                            fontSize = 12.sp
                        )
                        // Removal passes the position rather than the marker, so it acts on the
                        // entry at that index in the list the view model holds.
                        IconButton(
                            onClick = { viewModel.removeMarker(i) },
                            content = { Icon(Icons.Default.Delete, "Удалить метку") }
                        )
                    }
                    // Both fields have weight(1f), so they split the row width equally with 8.dp
                    // between them.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The edit is sent as a full copy of the marker captured in this
                        // composition, with only latitude replaced. Each of the other marker
                        // fields follows the same pattern for its own property.
                        OutlinedTextField(
                            value = marker.latitude,
                            onValueChange = { viewModel.updateMarker(i, marker.copy(latitude = it)) },
                            modifier = Modifier.weight(1f),
                            label = { Text("Широта") },
                            singleLine = true,
                            shape = RoundedCornerShape(8.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = goldAccent,
                                unfocusedBorderColor = dividerColor,
                                focusedLabelColor = goldAccent,
                                cursorColor = goldAccent
                            )
                        )
                        OutlinedTextField(
                            value = marker.longitude,
                            onValueChange = { viewModel.updateMarker(i, marker.copy(longitude = it)) },
                            modifier = Modifier.weight(1f),
                            label = { Text("Долгота") },
                            singleLine = true,
                            shape = RoundedCornerShape(8.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = goldAccent,
                                unfocusedBorderColor = dividerColor,
                                focusedLabelColor = goldAccent,
                                cursorColor = goldAccent
                            )
                        )
                    }
                    Spacer(Modifier.height(4.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // This second pair of coordinate fields is laid out like the first row.
                        // The values stay as the raw typed text, since nothing in this composable
                        // parses or converts them.
                        OutlinedTextField(
                            value = marker.sk42X,
                            onValueChange = { viewModel.updateMarker(i, marker.copy(sk42X = it)) },
                            modifier = Modifier.weight(1f),
                            label = { Text("СК-42 X") },
                            singleLine = true,
                            shape = RoundedCornerShape(8.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = goldAccent,
                                unfocusedBorderColor = dividerColor,
                                focusedLabelColor = goldAccent,
                                cursorColor = goldAccent
                            )
                        )
                        OutlinedTextField(
                            value = marker.sk42Y,
                            onValueChange = { viewModel.updateMarker(i, marker.copy(sk42Y = it)) },
                            modifier = Modifier.weight(1f),
                            label = { Text("СК-42 Y") },
                            singleLine = true,
                            shape = RoundedCornerShape(8.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = goldAccent,
                                unfocusedBorderColor = dividerColor,
                                focusedLabelColor = goldAccent,
                                cursorColor = goldAccent
                            )
                        )
                    }
                    Spacer(Modifier.height(4.dp))
                    // The comment field spans the full width and, like the others, is single-line
                    // and updated through the same copy-and-replace call.
                    OutlinedTextField(
                        value = marker.comment,
                        onValueChange = { viewModel.updateMarker(i, marker.copy(comment = it)) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Комментарий") },
                        singleLine = true,
                        shape = RoundedCornerShape(8.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = goldAccent,
                            unfocusedBorderColor = dividerColor,
                            focusedLabelColor = goldAccent,
                            cursorColor = goldAccent
                        )
                    )
                }
            }
            // This check runs after the loop, so the hint sits right under the header only when
            // there are no markers; with one or more markers nothing is drawn here.
            if (state.value.markers.isEmpty()) {
                Text(
                    text = "Нет меток. Нажмите «Добавить» чтобы задать координаты.",
                    color = textHint,
                    fontSize = 13.sp
                )
            }
        }
    }
}
