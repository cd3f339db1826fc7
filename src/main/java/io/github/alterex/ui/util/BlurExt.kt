package io.github.alterex.ui.util

import android.os.Build
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import top.yukonga.miuix.kmp.blur.BlendColorEntry
import top.yukonga.miuix.kmp.blur.BlurColors
import top.yukonga.miuix.kmp.blur.LayerBackdrop
import top.yukonga.miuix.kmp.blur.rememberLayerBackdrop
import top.yukonga.miuix.kmp.blur.textureBlur
import top.yukonga.miuix.kmp.shader.isRenderEffectSupported
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Produces a [LayerBackdrop] that captures all content drawn inside it, over a fill of
 * the surface color, for use as a blur source via [textureBlur]. Returns null when blur
 * is off or unsupported so callers can fall back to a flat background.
 */
@Composable
fun rememberBlurBackdrop(enableBlur: Boolean): LayerBackdrop? {
    // Blur needs Android 13 (TIRAMISU) plus render-effect support; returning null here is the
    // caller's signal to use a flat background.
    if (!enableBlur || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !isRenderEffectSupported()) {
        return null
    }
    val surfaceColor = MiuixTheme.colorScheme.surface
    // Keyed on surfaceColor so a theme switch yields a new lambda with the new fill color.
    val backdropDrawScope = remember<ContentDrawScope.() -> Unit>(surfaceColor) {
        {
            // Fill first so transparent areas of the captured content blur against the surface
            // color.
            drawRect(surfaceColor)
            drawContent()
        }
    }
    return rememberLayerBackdrop(onDraw = backdropDrawScope)
}

/**
 * Blur-capable `topBar` slot. Wraps [content] in a box; when [blurActive] is set and
 * [backdrop] is non-null, also applies a tinted frosted-glass blur, otherwise the box
 * has no effect.
 */
@Composable
fun BlurredBar(
    backdrop: LayerBackdrop?,
    blurActive: Boolean = true,
    content: @Composable () -> Unit
) {
    // Blur applies only when both are set.
    val modifier = if (blurActive && backdrop != null) {
        val surfaceColor = MiuixTheme.colorScheme.surface
        Modifier.textureBlur(
            backdrop = backdrop,
            shape = RectangleShape,
            blurRadius = 25f,
            colors = BlurColors(
                listOf(
                    BlendColorEntry(
                        color = surfaceColor.copy(alpha = 0.87f)
                    )
                )
            )
        )
    } else {
        Modifier
    }
    // The Box stays even without blur, so layout matches either way.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        content()
    }
}
