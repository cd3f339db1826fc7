package io.github.alterex.data

/**
 * The filtering switches and rule texts; allowlist holds one username per line.
 */
data class Settings(
    val enabled: Boolean = true,
    val blockPromoted: Boolean = true,
    val cloudEnabled: Boolean = true,
    val customRules: String = "",
    val allowlist: String = "",
    val repliesOnly: Boolean = false,
    val matchNames: Boolean = false,
)
