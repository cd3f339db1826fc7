/*
 * Wraps an Animatable so callers read the indicator position as a Float and move it with one fixed
 * spring: low bounce and medium-low stiffness.
 */
package io.github.alterex.ui.component.miuix.animation

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

/**
 * The position of a drag-to-select indicator, in item indices; moves with a damped spring.
 */
class DampedDragAnimation(initialValue: Float) {
    private val animatable = Animatable(initialValue)

    val value: Float get() = animatable.value

    suspend fun animateToValue(value: Float) {
        // animateTo suspends until the spring settles. A new call cancels the running one and
        // continues from the current value and velocity.
        animatable.animateTo(value, spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessMediumLow))
    }
}
