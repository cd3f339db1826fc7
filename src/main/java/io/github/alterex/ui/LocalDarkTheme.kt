/*
 * Static composition local for a dark-theme flag, which reads false when no provider sets it.
 */
package io.github.alterex.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalDarkTheme: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }
