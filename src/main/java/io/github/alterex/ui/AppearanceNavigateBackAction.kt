/*
 * Invoking this function object hands its stored back-stack state to alteRexScreenNavigateBack,
 * nothing more.
 */
package io.github.alterex.ui

import androidx.compose.runtime.MutableState

internal class AppearanceNavigateBackAction(private val backStack: MutableState<List<Int>>) : () -> Unit { override fun invoke() = alteRexScreenNavigateBack(backStack) }
