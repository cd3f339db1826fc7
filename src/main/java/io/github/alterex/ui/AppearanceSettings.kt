/*
 * Holds immutable appearance settings: four flags that default to true and a scale that defaults
 * to 1.
 */
package io.github.alterex.ui

data class AppearanceSettings(
    val blur: Boolean = true,
    val floatingBar: Boolean = true,
    val liquidGlass: Boolean = true,
    val predictiveBack: Boolean = true,
    val scale: Float = 1f,
)
