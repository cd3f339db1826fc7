/*
 * Paints a theme background behind arbitrary content, with an optional accent gradient fading from
 * the top. The surface and accent colours are read during composition and captured by the draw
 * lambda. The alpha callback is invoked only while drawing, so changing the gradient's strength
 * needs just a redraw.
 */
package io.github.alterex.ui.component.miuix.effect

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * A surface-coloured background under [content]. With [dynamicBackground] and [effectBackground] it
 * adds a soft accent gradient from the top (over the whole height when [isFullSize], else the upper
 * half) whose strength [alpha] gives at draw time. [bgModifier] applies to the background layer only.
 */
@Composable
fun BgEffectBackground(
    dynamicBackground: Boolean,
    modifier: Modifier = Modifier,
    bgModifier: Modifier = Modifier,
    isFullSize: Boolean = false,
    effectBackground: Boolean = true,
    alpha: () -> Float = { 1f },
    content: @Composable BoxScope.() -> Unit,
) {
    val surface = MiuixTheme.colorScheme.surface
    val accent = MiuixTheme.colorScheme.primary
    Box(modifier = modifier) {
        // matchParentSize sizes this layer to the outer box without taking part in its
        // measurement, so the background follows whatever size the content takes.
        Box(
            modifier = Modifier
                .matchParentSize()
                .then(bgModifier)
                .drawBehind {
                    // The surface is always filled first, so content sits on an opaque background
                    // even when the gradient is off.
                    drawRect(surface)
                    if (dynamicBackground && effectBackground) {
                        // For example, on a 1000 px tall box the gradient becomes transparent at
                        // 500 px, or at 1000 px when isFullSize is set.
                        val height = if (isFullSize) size.height else size.height / 2
                        drawRect(
                            Brush.verticalGradient(
                                listOf(accent.copy(alpha = 0.3f * alpha().coerceIn(0f, 1f)), Color.Transparent),
                                endY = height,
                            ),
                        )
                    }
                },
        )
        // Content is emitted after the background box, so it is drawn on top of it.
        content()
    }
}
