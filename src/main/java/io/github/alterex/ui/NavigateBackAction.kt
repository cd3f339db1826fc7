package io.github.alterex.ui

import androidx.compose.runtime.MutableState

/**
 * Callback object that passes the shared back-stack state to alteRexScreenNavigateBack.
 */
internal class NavigateBackAction(
    private val backStack: MutableState<List<Int>>,
) : () -> Unit {
    override fun invoke() {
        alteRexScreenNavigateBack(backStack)
    }
}
