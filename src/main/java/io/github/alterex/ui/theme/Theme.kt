package io.github.alterex.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import io.github.alterex.ui.LocalDarkTheme

/**
 * Whether the current composition is rendering in dark mode, as provided by
 * [io.github.alterex.ui.LocalDarkTheme].
 */
@Composable
@ReadOnlyComposable
fun isInDarkTheme(): Boolean = LocalDarkTheme.current
