/*
 * Supplies fixed composable slots for the send-log dialog: save and share icons and a centred
 * loading spinner.
 */
package io.github.alterex.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Share
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.basic.CircularProgressIndicator
import top.yukonga.miuix.kmp.basic.Icon

/**
 * Keeping these lambdas in an object means every recomposition gets the same instances, so
 * parameters taking them stay equal and need not recompose.
 */
internal object SendLogDialogSlots {
    /**
     * Null content description makes the icon decorative; screen readers skip it.
     */
    val saveIcon: @Composable (() -> Unit) = {
        Icon(Icons.Rounded.Save, null, modifier = Modifier.padding(end = 16.dp))
    }

    /**
     * Uses the same end padding and null description as saveIcon, so both icons sit the same
     * distance from their text.
     */
    val shareIcon: @Composable (() -> Unit) = {
        Icon(Icons.Rounded.Share, null, modifier = Modifier.padding(end = 16.dp))
    }

    /**
     * The full-width box centres the spinner horizontally across the available width.
     */
    val circularProgress: @Composable (() -> Unit) = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            contentAlignment = Alignment.Center
        ) {
            // The 12dp padding around the full-width box gives the spinner room on every side.
            CircularProgressIndicator()
        }
    }
}
