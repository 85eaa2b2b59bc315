package com.lorsaza.app.ui.call

import androidx.compose.runtime.Composable

/**
 * Holds the end-call icon content as one shared lambda instance.
 */
internal object ComposableSingletonsCallScreenKt {
    val lambda1: @Composable () -> Unit = callEndIcon
}
