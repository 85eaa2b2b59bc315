/*
 * Lists every input the calculator view model accepts: digits, operator symbols, single-key
 * commands, and NavigationHandled to acknowledge that the requested navigation happened.
 */
package com.lorsaza.app.ui.calculator

sealed class CalcAction {
    data class Number(val number: Int) : CalcAction()
    data class Operator(val operator: String) : CalcAction()
    data object Calculate : CalcAction()
    data object Clear : CalcAction()
    data object Delete : CalcAction()
    data object Decimal : CalcAction()
    data object Percent : CalcAction()
    data object Negate : CalcAction()
    data object NavigationHandled : CalcAction()
}
