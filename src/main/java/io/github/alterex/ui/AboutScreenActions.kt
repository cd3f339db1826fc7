/*
 * Bundles two callbacks: one with no argument for going back, and one that takes a link string.
 */
package io.github.alterex.ui

internal data class AboutScreenActions(
    val onBack: () -> Unit,
    val onOpenLink: (String) -> Unit,
)
