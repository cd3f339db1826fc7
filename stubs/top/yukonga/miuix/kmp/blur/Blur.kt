// Stand-in for the miuix library (blur), written for this project from its callers; it has no blur engine.
package top.yukonga.miuix.kmp.blur

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

enum class BlurBlendMode { Normal, Overlay, HardLight, Luminosity, PlusDarker, ColorDodge, ColorBurn, LinearLight, Lab }

class BlendColorEntry(val color: Color, val mode: BlurBlendMode = BlurBlendMode.Normal)

class BlurColors(val blendColors: List<BlendColorEntry>)

/** The content drawn inside [layerBackdrop], drawn through [onDraw]. */
class LayerBackdrop(val onDraw: ContentDrawScope.() -> Unit)

@Composable
fun rememberLayerBackdrop(onDraw: ContentDrawScope.() -> Unit = { drawContent() }): LayerBackdrop =
    remember(onDraw) { LayerBackdrop(onDraw) }

fun Modifier.layerBackdrop(backdrop: LayerBackdrop): Modifier = drawWithContent { backdrop.onDraw(this) }

/**
 * Without a blur engine only the tint colours are drawn, in [shape] behind the content. A blur that
 * the content masks through another [blendMode] draws nothing.
 */
fun Modifier.textureBlur(
    backdrop: LayerBackdrop,
    shape: Shape,
    blurRadius: Float,
    colors: BlurColors,
    blendMode: BlendMode = BlendMode.SrcOver,
    enabled: Boolean = true,
): Modifier = if (!enabled || blendMode != BlendMode.SrcOver) {
    this
} else {
    drawBehind {
        val outline = shape.createOutline(size, layoutDirection, this)
        // The stub ignores each entry's mode and blurRadius and paints the tints plainly in list
        // order, whereas miuix blurs the backdrop by blurRadius and blends each tint by its mode.
        colors.blendColors.forEach { drawOutline(outline, it.color) }
    }
}
