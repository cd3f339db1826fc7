/*
 * Draws a fixed 120 by 220 dp phone mockup in the current MiuixTheme colours. It has a 28 dp top
 * bar, three 30 dp placeholder cards in a weighted middle column, and a four-slot bottom bar. The
 * four flags only switch colours and shapes; nothing here reads or changes app state.
 */
package io.github.alterex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * A miniature of the app in the current colours: top bar (accent-tinted with Monet), three cards
 * and the bottom bar, floating or docked, with the glass indicator when liquid glass applies.
 */
@Composable
fun ThemePreviewCardMiuix(
    darkTheme: Boolean,
    monet: Boolean,
    floatingNav: Boolean,
    liquidGlass: Boolean,
) {
    val colors = MiuixTheme.colorScheme
    // The frame contrasts with the surface: a translucent white edge on dark themes and a
    // translucent black edge on light ones.
    val frame = if (darkTheme) Color.White.copy(alpha = 0.25f) else Color.Black.copy(alpha = 0.12f)
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier
                .size(width = 120.dp, height = 220.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(colors.surface)
                .border(2.dp, frame, RoundedCornerShape(18.dp)),
        ) {
            // With monet the top bar is tinted with 25% primary. Without it, the bar matches the
            // surface.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(28.dp)
                    .background(if (monet) colors.primary.copy(alpha = 0.25f) else colors.surface),
            )
            // weight(1f) gives the cards whatever height remains after the top and bottom bars,
            // which keeps the bottom bar pinned to the frame's lower edge.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The three cards are plain surfaceContainer blocks 6 dp apart; they carry no
                // content.
                repeat(3) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(30.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(colors.surfaceContainer),
                    )
                }
            }
            // A floating bar becomes a pill inset by 8 dp. A docked bar is a square-cornered strip
            // touching the frame's sides.
            val barShape = if (floatingNav) CircleShape else RoundedCornerShape(0.dp)
            // The first padding comes before the background, so the 8 dp inset lies outside the
            // bar. The trailing 3 dp padding comes after the background and insets the slots
            // inside it.
            Row(
                modifier = Modifier
                    .padding(if (floatingNav) 8.dp else 0.dp)
                    .fillMaxWidth()
                    .height(22.dp)
                    .clip(barShape)
                    .background(colors.surfaceContainer)
                    .padding(3.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // Only the first slot is tinted, standing for the current tab indicator; the other
                // three are transparent. Liquid glass tints it with 35% primary, otherwise with a
                // faint 10% onSurface.
                repeat(4) { i ->
                    val tint = when {
                        i != 0 -> Color.Transparent
                        liquidGlass -> colors.primary.copy(alpha = 0.35f)
                        else -> colors.onSurface.copy(alpha = 0.10f)
                    }
                    // The slots share barShape, so they are pills in the floating style and
                    // rectangles when docked.
                    Box(
                        Modifier
                            .weight(1f)
                            .height(16.dp)
                            .clip(barShape)
                            .background(tint),
                    )
                }
            }
        }
    }
}
