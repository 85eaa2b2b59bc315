/*
 * Provides the profile form fields: a plain text field, a text field with a filtered dropdown of
 * suggestions, and a read-only date field backed by a date picker dialog. Each shows a value
 * passed in from outside and reports edits through a callback. An error string, when non-null,
 * turns the field red and also appears under it. All three share one colour scheme and a 12 dp
 * rounded shape. The date field stores and emits days as yyyy-MM-dd text and converts to and from
 * the picker's millisecond values in UTC, so the shown day matches the picked day in any device
 * time zone.
 */
package com.lorsaza.app.ui.profile

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorsaza.app.ui.theme.dividerColor
import com.lorsaza.app.ui.theme.goldAccent
import com.lorsaza.app.ui.theme.redAlert
import com.lorsaza.app.ui.theme.textPrimary
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Shared colours of the profile form fields. */
@Composable
private fun profileFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = textPrimary,
    unfocusedTextColor = textPrimary,
    cursorColor = goldAccent,
    focusedBorderColor = goldAccent,
    unfocusedBorderColor = dividerColor,
    focusedLabelColor = goldAccent,
    errorBorderColor = redAlert,
    errorLabelColor = redAlert,
    errorSupportingTextColor = redAlert,
)

/** Single-line text field with its error text under it. */
@Composable
fun ProfileTextField(
    label: String,
    value: String,
    error: String? = null,
    onValueChange: (String) -> Unit,
) {
    // isError and supportingText both follow error, so null hides the message and clears the red
    // state together, while even an empty string still marks the field as an error.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        isError = error != null,
        supportingText = if (error != null) { { Text(error) } } else null,
        shape = RoundedCornerShape(12.dp),
        colors = profileFieldColors(),
    )
}

/**
 * Text field whose typed text filters [options] in a dropdown. Typing and picking an option both
 * pass the text to [onValueChange]; the field shows [value] again whenever the caller changes it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AutocompleteField(
    value: String,
    label: String,
    options: List<String>,
    error: String? = null,
    onValueChange: (String) -> Unit,
) {
    // Keyed on value, so the local text restarts from value whenever the caller passes a different
    // one; between such changes it holds what the user typed.
    var text by remember(value) { mutableStateOf(value) }
    var expanded by remember { mutableStateOf(false) }
    // Matching is a case-insensitive substring test on the trimmed text, and blank text shows
    // every option; with options Alpha and Beta and text " al", trimming gives "al" and only Alpha
    // is kept.
    val filtered = if (text.isBlank()) options else options.filter { it.contains(text.trim(), ignoreCase = true) }

    // The menu opens only when expanded is set and at least one option matches, so text with no
    // match hides the menu without clearing expanded, and it reappears once a later keystroke
    // matches again.
    ExposedDropdownMenuBox(
        expanded = expanded && filtered.isNotEmpty(),
        onExpandedChange = { expanded = it },
    ) {
        OutlinedTextField(
            value = text,
            onValueChange = {
                text = it
                expanded = true
                onValueChange(it)
            },
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(MenuAnchorType.PrimaryEditable),
            label = { Text(label) },
            singleLine = true,
            isError = error != null,
            supportingText = if (error != null) { { Text(error) } } else null,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            shape = RoundedCornerShape(12.dp),
            colors = profileFieldColors(),
        )
        ExposedDropdownMenu(
            expanded = expanded && filtered.isNotEmpty(),
            onDismissRequest = { expanded = false },
        ) {
            // Picking an option sets the text, closes the menu and reports the option through the
            // same callback as typing, so the caller cannot tell the two apart.
            filtered.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = {
                        text = option
                        expanded = false
                        onValueChange(option)
                    },
                )
            }
        }
    }
}

/**
 * Read-only date field; the button or a tap opens a date picker, and the chosen day is passed to
 * [onValueSelected] as "yyyy-MM-dd".
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DatePickerField(
    value: String,
    label: String,
    error: String? = null,
    onValueSelected: (String) -> Unit,
) {
    var showDialog by remember { mutableStateOf(false) }
    // A tap anywhere on the read-only field is caught through its press interactions; when pressed
    // turns true the effect opens the dialog.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    LaunchedEffect(pressed) { if (pressed) showDialog = true }

    OutlinedTextField(
        value = value,
        onValueChange = {},
        modifier = Modifier.fillMaxWidth(),
        readOnly = true,
        label = { Text(label) },
        singleLine = true,
        isError = error != null,
        supportingText = if (error != null) { { Text(error) } } else null,
        trailingIcon = {
            IconButton(onClick = { showDialog = true }) {
                Icon(Icons.Default.DateRange, contentDescription = "Выбрать дату", tint = goldAccent)
            }
        },
        interactionSource = interactionSource,
        shape = RoundedCornerShape(12.dp),
        colors = profileFieldColors(),
    )

    if (showDialog) {
        // The picker starts on the day in value, or with no selection when value is blank or does
        // not parse; the state exists only while the dialog is shown, so each opening starts again
        // from the current value.
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = parseIsoDate(value))
        // Confirming with no day selected only closes the dialog, and dismissing or cancelling
        // never calls onValueSelected.
        DatePickerDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let { onValueSelected(formatIsoDate(it)) }
                    showDialog = false
                }) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) { Text("Отмена") }
            },
        ) {
            DatePicker(state = pickerState)
        }
    }
}

/** "yyyy-MM-dd" in UTC, matching the picker's UTC-midnight millis. */
private fun isoDateFormat(): SimpleDateFormat =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

/**
 * A new formatter is built on each call, so no SimpleDateFormat instance is shared; 0 millis gives
 * 1970-01-01 in any device zone because the formatter is fixed to UTC.
 */
private fun formatIsoDate(utcMillis: Long): String = isoDateFormat().format(Date(utcMillis))

/**
 * Gives the UTC-midnight millis for yyyy-MM-dd text, and null for blank or unparseable text, so
 * the picker opens empty instead of failing.
 */
private fun parseIsoDate(value: String): Long? =
    if (value.isBlank()) null else try {
        isoDateFormat().parse(value)?.time
    } catch (_: ParseException) {
        null
    }
