/*
 * Draws a calculator UI in Jetpack Compose and forwards every key press to CalculatorViewModel as
 * a CalcAction. CalculatorScreen collects the view model's state and passes its result and history
 * strings to CalculatorDisplay. It hands the view model's onAction to CalculatorButtonGrid, which
 * builds five rows of CalcButton. The screen does no arithmetic itself: each tap only sends an
 * action, and the display redraws from whatever state the view model emits next. A navigation flag
 * in that state is handled by calling the supplied callback and then reporting NavigationHandled
 * back.
 */
package com.lorsaza.app.ui.calculator

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ripple
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorsaza.app.ui.theme.calcBackground
import com.lorsaza.app.ui.theme.calcButtonFunction
import com.lorsaza.app.ui.theme.calcButtonFunctionText
import com.lorsaza.app.ui.theme.calcButtonNumber
import com.lorsaza.app.ui.theme.calcButtonNumberText
import com.lorsaza.app.ui.theme.calcButtonOperator
import com.lorsaza.app.ui.theme.textHint

/**
 * Calculator screen. Calls [onNavigateToApp] when the view model's state asks for navigation.
 */
@Composable
fun CalculatorScreen(
    onNavigateToApp: () -> Unit,
    viewModel: CalculatorViewModel = hiltViewModel()
) {
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest value
    // once the screen is visible again.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Handle navigation request from the view model
    LaunchedEffect(state.shouldNavigateToApp) {
        // The effect also runs at first composition and after the flag is reset, both times with
        // false, so this check keeps those runs from navigating.
        if (state.shouldNavigateToApp) {
            onNavigateToApp()
            // Navigation happens first, then the flag is reset through the view model. Resetting
            // sets the key back to false, so a later request changes it to true again and restarts
            // the effect; a flag left at true would never restart it.
            viewModel.onAction(CalcAction.NavigationHandled)
        }
    }

    // The display takes weight 1f, so it fills whatever height the button grid leaves. The grid's
    // height comes from the screen width and its keys' aspect ratios, not from the display.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(calcBackground)
            .systemBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ── Display area ────────────────────────────────────────────────────
        CalculatorDisplay(
            expression = state.expression,
            result = state.result,
            history = state.history,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        )

        // ── Button grid ─────────────────────────────────────────────────────
        CalculatorButtonGrid(
            onAction = viewModel::onAction,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp)
        )
    }
}

/**
 * Shows the history line above the current result, both right-aligned and pushed to the bottom of
 * the area the screen gives it, so they sit just above the keys.
 */
@Composable
private fun CalculatorDisplay(
    expression: String,
    result: String,
    history: String,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.End
    ) {
        // History (if any)
        AnimatedVisibility(
            visible = history.isNotEmpty(),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // Limited to one line, so a long history is cut with an ellipsis instead of wrapping
            // and pushing the result down.
            Text(
                text = history,
                modifier = Modifier.fillMaxWidth(),
                color = textHint,
                fontSize = 18.sp,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        // The spacer sits outside AnimatedVisibility, so this 8dp gap stays even while the history
        // is hidden.
        Spacer(modifier = Modifier.height(8.dp))

        // Main result, font shrinks as it gets longer
        // Shrinks by character count, not measured width. For example, "123456789" (9 chars) gets
        // 48.sp, 13 or more chars get 36.sp, and anything still too wide is cut off with an
        // ellipsis.
        val fontSize = when {
            // The larger size keeps the boundary value: a result of exactly 8 characters stays at
            // 64.sp and one of exactly 12 stays at 48.sp. Minus signs and decimal points count as
            // characters too.
            result.length > 12 -> 36.sp
            result.length > 8 -> 48.sp
            else -> 64.sp
        }

        Text(
            text = result,
            modifier = Modifier.fillMaxWidth(),
            color = Color.White,
            fontSize = fontSize,
            fontWeight = FontWeight.Light,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Lays out the keys in five rows, and each key's click sends exactly one CalcAction through
 * onAction. Rows 1 to 4 split their width into four equal weighted cells with 10dp gaps.
 */
@Composable
private fun CalculatorButtonGrid(
    onAction: (CalcAction) -> Unit,
    modifier: Modifier = Modifier
) {
    // Calculator layout
    // Row 1:  AC   ±   %   ÷
    // Row 2:  7    8   9   ×
    // Row 3:  4    5   6   -
    // Row 4:  1    2   3   +
    // Row 5:  0 (wide)     .  =

    val spacing = 10.dp

    // Rows are stacked with the same 10dp spacing used between keys, so vertical and horizontal
    // gaps match.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.Start
    ) {
        // Row 1
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.Top
        ) {
            // Function keys use the function background and text colors, while operator keys use
            // the operator background with white text.
            CalcButton("AC", calcButtonFunction, calcButtonFunctionText, Modifier.weight(1f)) { onAction(CalcAction.Clear) }
            CalcButton("±",  calcButtonFunction, calcButtonFunctionText, Modifier.weight(1f)) { onAction(CalcAction.Negate) }
            CalcButton("%",  calcButtonFunction, calcButtonFunctionText, Modifier.weight(1f)) { onAction(CalcAction.Percent) }
            // The string sent in CalcAction.Operator is the same symbol shown on the key,
            // including the × and ÷ characters rather than * and /.
            CalcButton("÷",  calcButtonOperator, Color.White, Modifier.weight(1f)) { onAction(CalcAction.Operator("÷")) }
        }

        // Row 2
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.Top
        ) {
            // Digit keys send the digit as an Int, not as text.
            CalcButton("7", calcButtonNumber, calcButtonNumberText, Modifier.weight(1f)) { onAction(CalcAction.Number(7)) }
            CalcButton("8", calcButtonNumber, calcButtonNumberText, Modifier.weight(1f)) { onAction(CalcAction.Number(8)) }
            CalcButton("9", calcButtonNumber, calcButtonNumberText, Modifier.weight(1f)) { onAction(CalcAction.Number(9)) }
            CalcButton("×", calcButtonOperator, Color.White, Modifier.weight(1f)) { onAction(CalcAction.Operator("×")) }
        }

        // Row 3
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.Top
        ) {
            CalcButton("4", calcButtonNumber, calcButtonNumberText, Modifier.weight(1f)) { onAction(CalcAction.Number(4)) }
            CalcButton("5", calcButtonNumber, calcButtonNumberText, Modifier.weight(1f)) { onAction(CalcAction.Number(5)) }
            CalcButton("6", calcButtonNumber, calcButtonNumberText, Modifier.weight(1f)) { onAction(CalcAction.Number(6)) }
            CalcButton("-", calcButtonOperator, Color.White, Modifier.weight(1f)) { onAction(CalcAction.Operator("-")) }
        }

        // Row 4
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.Top
        ) {
            CalcButton("1", calcButtonNumber, calcButtonNumberText, Modifier.weight(1f)) { onAction(CalcAction.Number(1)) }
            CalcButton("2", calcButtonNumber, calcButtonNumberText, Modifier.weight(1f)) { onAction(CalcAction.Number(2)) }
            CalcButton("3", calcButtonNumber, calcButtonNumberText, Modifier.weight(1f)) { onAction(CalcAction.Number(3)) }
            CalcButton("+", calcButtonOperator, Color.White, Modifier.weight(1f)) { onAction(CalcAction.Operator("+")) }
        }

        // Row 5  (0 button is double width)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.Top
        ) {
            // For a row width W, the 0 key gets (W − 20dp)/2 and the other two keys get (W −
            // 20dp)/4 each. This row has two gaps, against three in the rows above.
            CalcButton("0", calcButtonNumber, calcButtonNumberText, Modifier.weight(2f)) { onAction(CalcAction.Number(0)) }
            CalcButton(".", calcButtonNumber, calcButtonNumberText, Modifier.weight(1f)) { onAction(CalcAction.Decimal) }
            CalcButton("=", calcButtonOperator, Color.White, Modifier.weight(1f)) { onAction(CalcAction.Calculate) }
        }

        // Because the column uses spacedBy, this spacer also gets a 10dp gap before it, so the
        // last row ends 10 + 8 + 8 = 26dp above the grid's bottom edge.
        Spacer(modifier = Modifier.height(8.dp))
    }
}

/**
 * Draws one key whose shape and text style are chosen from its label. The label "0" gets a wide
 * rounded key, and the four operators and "=" get a lighter font weight than the other keys.
 */
@Composable
private fun CalcButton(
    text: String,
    backgroundColor: Color,
    textColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Remembered so the same interaction source lives across recompositions of this key and the
    // ripple state is not recreated on each one.
    val interactionSource = remember { MutableInteractionSource() }

    // Height follows width. A 1f ratio makes a square that CircleShape clips to a circle, while
    // the 0 key's 2.1f ratio makes it wider than tall, with 40dp corners. Clip comes before
    // background and clickable so both the fill and the bounded ripple stay inside the shape.
    Box(
        modifier = modifier
            .aspectRatio(if (text == "0") 2.1f else 1f)
            .clip(if (text == "0") RoundedCornerShape(40.dp) else CircleShape)
            .background(backgroundColor)
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(bounded = true, color = Color.White.copy(alpha = 0.3f)),
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // Only the label "0" gets 28dp start padding and start alignment. Every label, padded or
        // not, is still placed by the Box's center alignment.
        Text(
            text = text,
            modifier = if (text == "0") Modifier.padding(start = 28.dp) else Modifier,
            color = textColor,
            fontSize = 30.sp,
            fontWeight = if (text in listOf("+", "-", "×", "÷", "=")) FontWeight.Normal else FontWeight.Medium,
            textAlign = if (text == "0") TextAlign.Start else TextAlign.Center
        )
    }
}
