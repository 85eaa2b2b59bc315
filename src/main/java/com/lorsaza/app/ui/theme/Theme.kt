/*
 * Wraps content in MaterialTheme with one fixed dark colour scheme built from the palette
 * constants. There is no light or dynamic variant, so any content under OMB78Theme gets these
 * colour roles whatever the system setting.
 */
package com.lorsaza.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

private val omb78ColorScheme = darkColorScheme(
    primary = goldAccent,
    onPrimary = darkBackground,
    secondary = oliveGreen,
    onSecondary = textPrimary,
    tertiary = amberWarn,
    onTertiary = darkBackground,
    background = darkBackground,
    onBackground = textPrimary,
    surface = darkSurface,
    onSurface = textPrimary,
    surfaceVariant = darkSurfaceVariant,
    onSurfaceVariant = textSecondary,
    outline = dividerColor,
    error = errorRed,
    onError = darkBackground
)

/** The app's dark theme. */
@Composable
fun OMB78Theme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = omb78ColorScheme,
        content = content
    )
}
