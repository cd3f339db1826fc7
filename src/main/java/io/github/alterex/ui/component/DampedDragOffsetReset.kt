/*
 * Springs a drag offset back to 0 with no bounce, suspending until it settles or another call on
 * the same Animatable interrupts it.
 */
package io.github.alterex.ui.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

internal suspend fun resetDampedDragOffset(offsetAnimation: Animatable<Float, AnimationVector1D>) {
    // A stiffness of 300 is well below the default spring, so the return is slow, and it ends
    // within 0.5 of zero.
    offsetAnimation.animateTo(
        targetValue = 0f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioNoBouncy,
            stiffness = 300f,
            visibilityThreshold = 0.5f,
        ),
    )
}
