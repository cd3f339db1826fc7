/*
 * Draws a settings row's start icon in the theme's onSurface colour, with 6dp between the icon and
 * the row's text.
 */
package io.github.alterex.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Decorative start icon of a settings row; the row's title names it.
 */
@Composable
fun SettingsIcon(icon: ImageVector) {
    Icon(
        modifier = Modifier.padding(end = 6.dp),
        imageVector = icon,
        contentDescription = null,
        tint = MiuixTheme.colorScheme.onSurface,
    )
}
