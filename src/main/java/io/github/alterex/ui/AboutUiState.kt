package io.github.alterex.ui

/**
 * What the about screen shows: its bar title, the app's name and version, and the links.
 */
internal data class AboutUiState(
    val title: String,
    val appName: String,
    val versionName: String,
    val links: List<AboutLink>,
)
