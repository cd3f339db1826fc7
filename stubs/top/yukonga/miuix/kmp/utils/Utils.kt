// Stand-in for the miuix library (utils), written for this project from its callers.
package top.yukonga.miuix.kmp.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Velocity

/** A tick when a fling reaches the end of the list with speed left over. */
@Composable
fun Modifier.scrollEndHaptic(): Modifier {
    val haptic = LocalHapticFeedback.current
    val connection = remember(haptic) {
        object : NestedScrollConnection {
            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                if (available.y != 0f) haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                return Velocity.Zero
            }
        }
    }
    return nestedScroll(connection)
}

/** The stand-in draws no overscroll effect. */
fun Modifier.overScrollVertical(): Modifier = this
