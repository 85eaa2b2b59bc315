/*
 * Immutable snapshot of the calculator display and its one-shot navigation request.
 */
package com.lorsaza.app.ui.calculator

data class CalculatorState(
    val expression: String = "",
    val result: String = "0",
    val history: String = "",
    val shouldNavigateToApp: Boolean = false
)
