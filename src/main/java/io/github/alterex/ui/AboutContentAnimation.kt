/*
 * Turns a scroll offset into three progress values from 0 to 1, one each for the version code, the
 * project name and the icon. They run one after another across the vertical gaps between the
 * measured Y positions. Once the list scrolls past its first item, all three are held at 1.
 */
package io.github.alterex.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState

private fun aboutContentAnimation(
    offset: Int,
    lazyListState: LazyListState,
    iconProgress: MutableFloatState,
    projectNameProgress: MutableFloatState,
    versionCodeProgress: MutableFloatState,
    initialLogoAreaY: MutableFloatState,
    logoAreaY: MutableFloatState,
    versionCodeY: MutableFloatState,
    projectNameY: MutableFloatState,
    iconY: MutableFloatState,
) {
    val isCompressed = lazyListState.firstVisibleItemIndex > 0
    if (isCompressed) {
        // Fast path: already compressed — skip redundant state writes
        if (iconProgress.floatValue != 1f) iconProgress.floatValue = 1f
        if (projectNameProgress.floatValue != 1f) projectNameProgress.floatValue = 1f
        if (versionCodeProgress.floatValue != 1f) versionCodeProgress.floatValue = 1f
        return
    }

    val currentLogoAreaY = logoAreaY.floatValue
    // The first positive logo-area Y is stored, so later layout shifts don't move the thresholds.
    // Until then, the current value is used.
    if (initialLogoAreaY.floatValue == 0f && currentLogoAreaY > 0f) {
        initialLogoAreaY.floatValue = currentLogoAreaY
    }
    val refLogoAreaY = if (initialLogoAreaY.floatValue > 0f) {
        initialLogoAreaY.floatValue
    } else {
        currentLogoAreaY
    }

    val dist1 = refLogoAreaY - versionCodeY.floatValue
    val dist2 = versionCodeY.floatValue - projectNameY.floatValue
    val dist3 = projectNameY.floatValue - iconY.floatValue

    // Version code animates over the second half of dist1. For example, dist1 = 100 gives 0 at
    // offset 50 and 0.5 at offset 75.
    val p1Start = dist1 * 0.5f
    val p1End = dist1
    versionCodeProgress.floatValue =
        ((offset.toFloat() - p1Start) / (p1End - p1Start).coerceAtLeast(1f)).coerceIn(0f, 1f)

    // Project name starts where version code ends, and the icon follows it. coerceAtLeast(1f)
    // stops a zero or negative gap from dividing by zero.
    val p2Start = dist1
    projectNameProgress.floatValue =
        ((offset.toFloat() - p2Start) / dist2.coerceAtLeast(1f)).coerceIn(0f, 1f)

    iconProgress.floatValue =
        ((offset.toFloat() - dist1 - dist2) / dist3.coerceAtLeast(1f)).coerceIn(0f, 1f)
}
