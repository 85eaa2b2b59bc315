/*
 * Tests CalculatorViewModel directly, with no UI. calc turns each character of a key string into a
 * CalcAction, feeds them in order to one view model and returns its latest state. The tests check
 * results, history, division-by-zero recovery and the shouldNavigateToApp flag.
 */
package com.lorsaza.app

import com.lorsaza.app.ui.calculator.CalcAction
import com.lorsaza.app.ui.calculator.CalculatorState
import com.lorsaza.app.ui.calculator.CalculatorViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The calculator's rules, on its view model: keys as on the screen, C for AC, D for Delete. */
class CalculatorTest {
    private fun calc(keys: String, vm: CalculatorViewModel = CalculatorViewModel()): CalculatorState {
        // Digits become Number(key - '0'), so '7' gives 7. Any other character not listed, such as
        // +, -, × or ÷, becomes an Operator carrying that symbol.
        keys.forEach { key ->
            vm.onAction(
                when (key) {
                    in '0'..'9' -> CalcAction.Number(key - '0')
                    '=' -> CalcAction.Calculate
                    '.' -> CalcAction.Decimal
                    '%' -> CalcAction.Percent
                    '±' -> CalcAction.Negate
                    'C' -> CalcAction.Clear
                    'D' -> CalcAction.Delete
                    else -> CalcAction.Operator(key.toString())
                }
            )
        }
        // The state is read right after the last key. A string without "=" therefore shows the
        // live preview.
        return vm.state.value
    }

    private fun result(keys: String) = calc(keys).result

    @Test
    fun operatorsAndPrecedence() {
        // 2+3×4 gives 14, not 20, because × is applied before +.
        assertEquals("14", result("2+3×4="))
        assertEquals("11", result("8÷2×3-1="))
        assertEquals("5", result("10-2-3="))
        // 1÷3 is shown with ten decimal places.
        assertEquals("0.3333333333", result("1÷3="))
        assertEquals("6", result("2+×3=")) // a second operator replaces the first
        assertEquals("14", result("2+3×4")) // live preview before "="
        assertEquals("9", result("5+3D4=")) // Delete takes the digit, not the operator before it
    }

    @Test
    fun percentSignAndDecimalPoint() {
        // % divides the current number by 100. So 10% is 0.1 and 200×0.1 = 20, while 5% alone is
        // 0.05.
        assertEquals("20", result("200×10%="))
        assertEquals("0.05", result("5%"))
        assertEquals("-5", result("5±"))
        assertEquals("-15", result("3×5±="))
        assertEquals("-4", result("2+3=±+1="))
        // A second point inside a number is ignored. 1.5.2 reads as 1.52, and adding .5 gives
        // 2.02.
        assertEquals("2.02", result("1.5.2+.5="))
    }

    @Test
    fun aNewNumberAfterAResultStartsOverWhileAnOperatorContinues() {
        // A digit typed after a result starts a new number and clears the history. An operator or
        // "=" continues from the shown value.
        val next = calc("2+3=4")
        assertEquals("4", next.result)
        assertEquals("", next.history)
        assertEquals("4", calc("2+3=4=").result)
        assertEquals("10", result("2+3=×2="))
        assertEquals("0.5", result("2+3=.5="))
    }

    @Test
    fun divisionByZeroShowsErrorUntilAc() {
        // One view model serves all three calls, so the error carries into C. C must restore
        // exactly the default CalculatorState, after which sums work again.
        val vm = CalculatorViewModel()
        assertEquals("Ошибка", calc("5÷0=", vm).result)
        assertEquals(CalculatorState(), calc("C", vm))
        assertEquals("3", calc("1+2=", vm).result)
    }

    @Test
    fun only78OpensTheApp() {
        // The flag is set only when "=" produces 78. A result of 77, or 70+8 without "=", leaves
        // it false.
        assertTrue(calc("70+8=").shouldNavigateToApp)
        assertFalse(calc("7×11=").shouldNavigateToApp)
        assertFalse(calc("70+8").shouldNavigateToApp)
    }
}
