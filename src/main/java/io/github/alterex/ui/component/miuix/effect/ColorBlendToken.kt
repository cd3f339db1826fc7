/*
 * Holds named, ready-made lists of miuix blur blend entries, each pairing a Compose color with a
 * BlurBlendMode. Each list has two entries with two different modes, so callers can pass one
 * shared value instead of rebuilding the pairs.
 */
package io.github.alterex.ui.component.miuix.effect

import androidx.compose.ui.graphics.Color
import top.yukonga.miuix.kmp.blur.BlendColorEntry
import top.yukonga.miuix.kmp.blur.BlurBlendMode

object ColorBlendToken {
    val Pured_Regular_Light = listOf(
        BlendColorEntry(
            color = Color(0x340034F9),
            mode = BlurBlendMode.Overlay
        ),
        BlendColorEntry(
            color = Color(0xB3FFFFFF),
            mode = BlurBlendMode.HardLight
        )
    )

    val Overlay_Thin_Light = listOf(
        BlendColorEntry(
            color = Color(0x4DA9A9A9),
            mode = BlurBlendMode.Luminosity
        ),
        BlendColorEntry(
            color = Color(0x1A9C9C9C),
            mode = BlurBlendMode.PlusDarker
        )
    )
}
