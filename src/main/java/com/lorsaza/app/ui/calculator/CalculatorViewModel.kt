/*
 * Turns calculator button actions into display state. onAction sends each action to a handler that
 * rewrites a space-separated expression string held in a StateFlow, and most edits then preview
 * the expression's value in result. Numbers and operators are separate tokens split on single
 * spaces, and every parser here relies on that spacing. calculate evaluates × and ÷ before + and
 * -, stores the value in lastResult and sets hasCalculated, so the next digit, decimal, delete or
 * negate starts over or acts on that result. A result of exactly 78 raises shouldNavigateToApp
 * until NavigationHandled lowers it.
 */
package com.lorsaza.app.ui.calculator

import androidx.lifecycle.ViewModel
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CalculatorViewModel @Inject constructor() : ViewModel() {

    /**
     * Sole holder of display state; every handler replaces it with a copy instead of changing it
     * in place.
     */
    private val _state = MutableStateFlow(CalculatorState())
    val state: StateFlow<CalculatorState> = _state.asStateFlow()
    /**
     * Set by calculate, flipped by negate and nulled by clear; enterOperator reuses it when the
     * expression has been deleted down to empty.
     */
    private var lastResult: Double? = null
    private var hasCalculated = false  // Флаг: только что был расчёт

    fun onAction(action: CalcAction) {
        when (action) {
            is CalcAction.Number -> enterNumber(action.number)
            is CalcAction.Operator -> enterOperator(action.operator)
            is CalcAction.Calculate -> calculate()
            is CalcAction.Clear -> clear()
            is CalcAction.Delete -> delete()
            is CalcAction.Decimal -> enterDecimal()
            is CalcAction.Percent -> applyPercent()
            is CalcAction.Negate -> negate()
            is CalcAction.NavigationHandled -> {
                // Lowered once the screen has reacted, since a StateFlow replays its current value
                // and a later collector would otherwise see the request again.
                _state.value = _state.value.copy(shouldNavigateToApp = false)
            }
        }
    }

    private fun enterNumber(number: Int) {
        val current = _state.value
        // After a calculation, a typed digit starts a fresh expression instead of extending the
        // shown result: result 12 then 3 gives 3, not 123.
        if (hasCalculated) {
            // Новый ввод после расчёта — начинаем с этого числа
            hasCalculated = false
            _state.value = current.copy(
                expression = "$number",
                result = "$number",
                history = ""
            )
            return
        }
        // A lone "0" is replaced rather than extended, so 0 then 7 gives 7 instead of 07.
        val newExpr = if (current.expression == "0") "$number" else "${current.expression}$number"
        _state.value = current.copy(expression = newExpr)
        tryPreviewResult(newExpr)
    }

    private fun enterOperator(op: String) {
        val current = _state.value
        if (current.expression.isEmpty()) {
            // Если пусто но есть lastResult — используем его с новым оператором
            if (lastResult != null) {
                val resultStr = formatNumber(lastResult!!)
                _state.value = current.copy(
                    expression = "$resultStr $op ",
                    history = ""
                )
                hasCalculated = false
            }
            return
        }
        hasCalculated = false
        val expr = current.expression.trimEnd()
        // Заменяем последний оператор если предыдущий был оператором
        val lastChar = expr.lastOrNull()
        // With the trailing space trimmed, a just-entered operator is the last character and gets
        // swapped: "5 + " then × gives "5 × ". A negative number such as "-3" ends in a digit, so
        // its sign is never taken for an operator.
        if (lastChar != null && "+-×÷".contains(lastChar)) {
            val newExpr = expr.dropLast(1).trimEnd() + " $op "
            _state.value = current.copy(expression = newExpr)
            return
        }
        _state.value = current.copy(expression = "$expr $op ")
    }

    private fun enterDecimal() {
        val current = _state.value
        if (hasCalculated) {
            hasCalculated = false
            _state.value = current.copy(
                expression = "0.",
                result = "0.",
                history = ""
            )
            return
        }
        // The last token is the number being typed; it is empty on an empty expression or right
        // after an operator, so "5 + " becomes "5 + 0.".
        val parts = current.expression.split(" ")
        val lastPart = parts.lastOrNull() ?: ""
        // Не добавляем точку если уже есть
        if (!lastPart.contains(".")) {
            val newExpr = if (lastPart.isEmpty()) {
                "${current.expression}0."
            } else {
                "${current.expression}."
            }
            _state.value = current.copy(expression = newExpr)
        }
    }

    private fun applyPercent() {
        val current = _state.value
        val parts = current.expression.split(" ").filter { it.isNotEmpty() }
        if (parts.isNotEmpty()) {
            // A trailing operator fails to parse and leaves everything unchanged. Otherwise 50
            // becomes 0.5, and "200 + 10" becomes "200 + 0.1" with preview 200.1.
            val lastNum = parts.last().toDoubleOrNull() ?: return
            val percentValue = lastNum / 100
            val newParts = parts.dropLast(1) + formatNumber(percentValue)
            _state.value = current.copy(expression = newParts.joinToString(" "))
            // Previewed like a typed digit, so the display follows the change.
            tryPreviewResult(_state.value.expression)
        }
    }

    private fun negate() {
        val current = _state.value
        // hasCalculated stays true here, so pressing negate again keeps flipping the stored result
        // rather than the expression text.
        if (hasCalculated && lastResult != null) {
            // После расчёта — инвертируем результат
            val negated = -lastResult!!
            lastResult = negated
            val resultStr = formatNumber(negated)
            _state.value = current.copy(
                expression = resultStr,
                result = resultStr
            )
            return
        }

        val parts = current.expression.split(" ").toMutableList()
        if (parts.isNotEmpty()) {
            // The split is not filtered, so after a trailing operator the last token is empty,
            // fails to parse and nothing changes.
            val lastNum = parts.last().toDoubleOrNull() ?: return
            parts[parts.lastIndex] = formatNumber(-lastNum)
            _state.value = current.copy(expression = parts.joinToString(" "))
            tryPreviewResult(_state.value.expression)
        }
    }

    private fun calculate() {
        val current = _state.value
        if (current.expression.isEmpty()) return
        try {
            val result = evaluateExpression(current.expression)
            // Stored so that enterOperator can continue from this value and negate can flip it.
            lastResult = result
            hasCalculated = true

            val resultStr = formatNumber(result)

            // Результат 78 открывает приложение — проверяем по РЕЗУЛЬТАТУ вычисления
            val shouldNavigate = result == 78.0

            _state.value = current.copy(
                result = resultStr,
                expression = resultStr,
                history = "${current.expression} =",
                shouldNavigateToApp = shouldNavigate
            )
        } catch (e: Exception) {
            // On failure, such as division by zero, only the result text changes; the expression
            // and hasCalculated stay as they were, so editing can continue.
            _state.value = current.copy(result = "Ошибка")
        }
    }

    private fun clear() {
        _state.value = CalculatorState()
        lastResult = null
        hasCalculated = false
    }

    private fun delete() {
        val current = _state.value
        // Right after a calculation, delete wipes everything, lastResult included, instead of
        // trimming digits off the result.
        if (hasCalculated) {
            // После расчёта — очищаем всё
            clear()
            return
        }
        val expr = current.expression.trimEnd()
        if (expr.isNotEmpty()) {
            // Если последний токен — оператор — убираем его вместе с пробелом перед ним; после
            // одной цифры остаётся "5 + ", чтобы следующая цифра стала новым числом
            val newExpr = if (expr.length > 1 && expr[expr.length - 2] == ' ' && "+-×÷".contains(expr.last())) {
                expr.dropLast(2).trimEnd()
            } else {
                expr.dropLast(1)
            }
            _state.value = current.copy(
                expression = newExpr,
                result = if (newExpr.isEmpty()) "0" else current.result
            )
            if (newExpr.isNotEmpty()) {
                tryPreviewResult(newExpr)
            }
        }
    }

    /**
     * Any exception, such as an empty expression or division by zero, is swallowed and the
     * previously shown result is kept.
     */
    private fun tryPreviewResult(expression: String) {
        try {
            val result = evaluateExpression(expression)
            _state.value = _state.value.copy(result = formatNumber(result))
        } catch (e: Exception) {}
    }

    private fun evaluateExpression(expr: String): Double {
        // Tokens that are neither numbers nor one of the four operators are skipped without error.
        val tokens = expr.trim().split(" ").filter { it.isNotEmpty() }
        if (tokens.isEmpty()) throw IllegalArgumentException("Empty expression")

        // Разбиваем токены на числа и операторы
        val numbers = mutableListOf<Double>()
        val operators = mutableListOf<String>()

        for (token in tokens) {
            val num = token.toDoubleOrNull()
            if (num != null) {
                numbers.add(num)
            } else if (token in listOf("+", "-", "×", "÷")) {
                operators.add(token)
            }
        }

        if (numbers.isEmpty()) throw IllegalArgumentException("No numbers")

        // Первый проход: × и ÷
        val terms = mutableListOf<Double>(numbers[0])
        val additiveOperators = mutableListOf<String>()

        for (i in operators.indices) {
            // A trailing operator with no right operand is ignored, so "5 + " evaluates to 5.
            if (i + 1 >= numbers.size) break
            when (operators[i]) {
                "×" -> {
                    val prev = terms.removeAt(terms.lastIndex)
                    terms.add(prev * numbers[i + 1])
                }
                "÷" -> {
                    val prev = terms.removeAt(terms.lastIndex)
                    if (numbers[i + 1] == 0.0) throw ArithmeticException("Division by zero")
                    terms.add(prev / numbers[i + 1])
                }
                else -> {
                    terms.add(numbers[i + 1])
                    additiveOperators.add(operators[i])
                }
            }
        }

        // Второй проход: + и -
        var result = terms[0]
        for (i in additiveOperators.indices) {
            if (i + 1 >= terms.size) break
            when (additiveOperators[i]) {
                "+" -> result += terms[i + 1]
                "-" -> result -= terms[i + 1]
            }
        }
        return result
    }

    private fun formatNumber(number: Double): String {
        // Whole values print without a fraction, so 3.0 becomes 3. Other values use ten decimals
        // with trailing zeros and the point stripped, so 2.5 becomes 2.5000000000 and then 2.5.
        return if (number == number.toLong().toDouble()) {
            number.toLong().toString()
        } else {
            // Убираем лишние нули в конце
            String.format(Locale.US, "%.10f", number).trimEnd('0').trimEnd('.')
        }
    }
}
