/*
 * Mirrors the value from the selectedIndex lambda into currentIndex, starting with its current
 * value.
 */
package io.github.alterex.ui.component

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

internal suspend fun CoroutineScope.syncSelectedIndex(
    selectedIndex: () -> Int,
    currentIndex: MutableIntState,
) {
    // Because snapshotFlow emits only changed values, a repeated index causes no write, and this
    // never returns until its coroutine is cancelled.
    snapshotFlow(selectedIndex).collectLatest { index ->
        currentIndex.intValue = index
    }
}
