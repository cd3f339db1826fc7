/*
 * Draws a full-width, 64dp pill-shaped bar with one equal-width tab per icon, each showing the
 * icon above its label. The caller owns the selection: the bar highlights the cell whose index
 * equals page and only reports taps through onSelect, so the highlight moves only when the caller
 * passes a new page. Labels are looked up by the icon's index.
 */
package io.github.alterex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * 单块圆角浮层，按图标数等分平铺，
 * 每格 图标 + 标签，选中项带浅色背景。
 */
@Composable
fun PlainFloatingBar(
    page: Int,
    labels: List<String>,
    icons: List<ImageVector>,
    onSelect: (Int) -> Unit,
) {
    // CircleShape on a box wider than it is tall gives fully rounded ends, so both the bar and
    // each clipped cell become pills.
    val shape = CircleShape
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(64.dp)
                .clip(shape)
                .background(MiuixTheme.colorScheme.surfaceContainer)
                .padding(4.dp)
                .selectableGroup(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // One cell per icon; labels must hold at least icons.size entries, since labels[i] is read
        // for each icon. A page outside 0 until icons.size leaves no cell highlighted.
        icons.forEachIndexed { i, icon ->
            val selected = page == i
            val color = if (selected) MiuixTheme.colorScheme.primary else MiuixTheme.colorScheme.onSurface
            // weight(1f) on every cell splits the width evenly, e.g. three icons each get a third
            // of the width left after the 4dp padding.
            Column(
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(shape)
                        .background(
                            if (selected) MiuixTheme.colorScheme.onSurface.copy(alpha = 0.10f) else Color.Transparent,
                        ).selectable(
                            selected = selected,
                            role = Role.Tab,
                            onClick = { onSelect(i) },
                        ),
                verticalArrangement = Arrangement.spacedBy(1.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(icon, contentDescription = null, tint = color)
                Text(text = labels[i], color = color, fontSize = 11.sp, lineHeight = 14.sp, maxLines = 1)
            }
        }
    }
}
