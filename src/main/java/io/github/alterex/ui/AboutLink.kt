/*
 * Holds a link's full display text and its target URL as plain values.
 */
package io.github.alterex.ui

internal data class AboutLink(
    val fullText: String,
    val url: String,
)
