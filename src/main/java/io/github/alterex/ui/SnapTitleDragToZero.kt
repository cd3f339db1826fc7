/*
 * Resets the title drag offset to zero at once, with no animation, cancelling any animation
 * running on it.
 */
package io.github.alterex.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapTitleDragToZero(titleDragY: Animatable<Float, AnimationVector1D>) {
    titleDragY.snapTo(0f)
}
