package io.github.alterex.ui

/**
 * 作用域确认的状态。
 */
data class ScopePrompt(
    val missing: List<String>,
    val serviceConnected: Boolean,
)
