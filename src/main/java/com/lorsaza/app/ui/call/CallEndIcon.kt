/*
 * Builds a composable lambda drawing the filled CallEnd icon at 32 dp, then exposes it again
 * through CallScreenIcons.endCall.
 */
package com.lorsaza.app.ui.call

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Icon shown on the end-call button
internal val callEndIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.CallEnd,
        contentDescription = "Завершить",
        modifier = Modifier.size(32.dp)
    )
}

internal object CallScreenIcons {
    /**
     * Refers to the same lambda instance as callEndIcon, so either name draws an identical icon.
     */
    val endCall: @Composable () -> Unit = callEndIcon
}
