/*
 * Turns vertical drags on the title into a non-negative offset held in an Animatable shared with
 * whoever reads titleDragY. The drag callbacks do not suspend, so each snap, settle and
 * spring-back is launched on the supplied scope.
 */
package io.github.alterex.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Feeds vertical drags into titleDragY. Release hands off to settleTitleDrag, and cancel springs
 * the title back to zero.
 */
internal class TitleDragGestureHandler(
    private val scope: CoroutineScope,
    private val titleDragY: Animatable<Float, AnimationVector1D>,
    private val dismissThreshold: Float,
    private val vm: MainViewModel,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectVerticalDragGestures(
            onVerticalDrag = { change, dragAmount ->
                change.consume()
                scope.launch {
                    // Adding each delta and clamping at zero stops upward drags past rest: a value
                    // of 10 with a dragAmount of -25 gives 0, not -15.
                    val next = (titleDragY.value + dragAmount).coerceAtLeast(0f)
                    // snapTo moves without animation and stops any running spring, so the title
                    // tracks the finger.
                    titleDragY.snapTo(next)
                }
            },
            onDragEnd = {
                scope.launch { settleTitleDrag(titleDragY, dismissThreshold, vm) }
            },
            onDragCancel = {
                scope.launch { titleDragY.animateTo(0f, spring(stiffness = Spring.StiffnessMediumLow)) }
            },
        )
    }
}
