/*
 * Watches a state-backed index and, on each change after the first read, animates the damped drag
 * toward it and then reports it through onSelected.
 */
package io.github.alterex.ui.component

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshotFlow
import io.github.alterex.ui.component.miuix.animation.DampedDragAnimation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop

internal suspend fun CoroutineScope.syncDragSelection(
    currentIndex: MutableIntState,
    dampedDragAnimation: DampedDragAnimation,
    onSelected: (Int) -> Unit,
) {
    // Skip the initial value; only react to later index changes
    snapshotFlow { currentIndex.intValue }
        .drop(1)
        .collectLatest { index ->
            dampedDragAnimation.animateToValue(index.toFloat())
            onSelected(index)
        }
}
