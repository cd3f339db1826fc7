/*
 * Ends a title drag by either dismissing the update or springing the offset back to zero.
 */
package io.github.alterex.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

internal suspend fun settleTitleDrag(titleDragY: Animatable<Float, AnimationVector1D>, dismissThreshold: Float, vm: MainViewModel) {
    // The check is inclusive, so an offset exactly at the threshold dismisses and leaves the
    // offset unreset.
    if (titleDragY.value >= dismissThreshold) {
        vm.dismissUpdate()
    } else {
        titleDragY.animateTo(0f, spring(stiffness = Spring.StiffnessMediumLow))
    }
}
