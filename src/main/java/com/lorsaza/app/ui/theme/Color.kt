/*
 * Declares the app's colours as top-level Compose Color values built from ARGB longs, all with a
 * full-alpha 0xFF prefix. The first group feeds the dark theme and the screens, and the second
 * group colours the calculator keys.
 */
package com.lorsaza.app.ui.theme

import androidx.compose.ui.graphics.Color

// ── Dark military palette ───────────────────────────────────────────────
val darkBackground = Color(0xFF0F1210)
val darkSurface = Color(0xFF1A1F1B)
val darkSurfaceVariant = Color(0xFF252C26)
val cardDark = Color(0xFF1E2420)
val dividerColor = Color(0xFF3A433C)

val goldAccent = Color(0xFFD4AF37)
val amberWarn = Color(0xFFFFB300)
val redAlert = Color(0xFFE53935)
val redSoft = Color(0xFFEF9A9A)
val errorRed = Color(0xFFFF5252)
val oliveGreen = Color(0xFF556B2F)
/**
 * Also marks the done status in the tasks badge and the online dot on user rows.
 */
val onlineDot = Color(0xFF4CAF50)

val textPrimary = Color(0xFFECEFE8)
val textSecondary = Color(0xFFB0B8AE)
val textHint = Color(0xFF7D867B)

// ── Calculator (function, number and operator keys differ) ─────────────
val calcBackground = Color(0xFF000000)
val calcButtonFunction = Color(0xFFA5A5A5)
val calcButtonFunctionText = Color(0xFF000000)
val calcButtonNumber = Color(0xFF333333)
val calcButtonNumberText = Color(0xFFFFFFFF)
val calcButtonOperator = Color(0xFFE08A00)
