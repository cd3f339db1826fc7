/*
 * Moves a drag offset at once by the drag delta's horizontal part, with no animation.
 */
package io.github.alterex.ui.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset

internal suspend fun snapDampedDragOffset(
    offsetAnimation: Animatable<Float, AnimationVector1D>,
    dragAmount: Offset,
) {
    val current = offsetAnimation.value
    // The vertical part of dragAmount is ignored, and snapTo stops any running animation, such as
    // a reset.
    offsetAnimation.snapTo(current + dragAmount.x)
}
