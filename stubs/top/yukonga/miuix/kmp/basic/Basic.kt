// Stand-in for the miuix library (basic components), written for this project from its callers.
package top.yukonga.miuix.kmp.basic

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.add
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.progressSemantics
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import top.yukonga.miuix.kmp.theme.MiuixTheme

private val LocalContentColor = staticCompositionLocalOf { Color.Unspecified }

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = MiuixTheme.textStyles.body1,
) {
    val textColor = color.takeOrElse { style.color.takeOrElse { MiuixTheme.colorScheme.onBackground } }
    BasicText(
        text = text,
        modifier = modifier,
        style = style.merge(
            TextStyle(
                color = textColor,
                fontSize = fontSize,
                fontWeight = fontWeight,
                textAlign = textAlign ?: TextAlign.Unspecified,
                lineHeight = lineHeight,
            ),
        ),
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
}

@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current.takeOrElse { MiuixTheme.colorScheme.onBackground },
) {
    Image(
        painter = rememberVectorPainter(imageVector),
        contentDescription = contentDescription,
        modifier = modifier,
        colorFilter = if (tint.isSpecified) ColorFilter.tint(tint) else null,
    )
}

@Composable
fun IconButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(
        modifier
            .size(40.dp)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier
            .alpha(if (enabled) 1f else 0.5f)
            .clip(RoundedCornerShape(16.dp))
            .background(MiuixTheme.colorScheme.secondary)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

@Composable
fun TextButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    Button(onClick = onClick, modifier = modifier, enabled = enabled) {
        Text(text, color = MiuixTheme.colorScheme.onSurface, maxLines = 1)
    }
}

@Composable
fun CircularProgressIndicator(modifier: Modifier = Modifier) {
    val color = MiuixTheme.colorScheme.primary
    val angle by rememberInfiniteTransition().animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing)),
    )
    Canvas(modifier.progressSemantics().size(30.dp)) {
        drawArc(color, angle, 270f, false, style = Stroke(3.dp.toPx(), cap = StrokeCap.Round))
    }
}

class CardColors(val color: Color, val contentColor: Color)

object CardDefaults {
    @Composable
    fun defaultColors(
        color: Color = MiuixTheme.colorScheme.surfaceContainer,
        contentColor: Color = MiuixTheme.colorScheme.onSurface,
    ) = CardColors(color, contentColor)
}

@Composable
fun Card(
    modifier: Modifier = Modifier,
    colors: CardColors = CardDefaults.defaultColors(),
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    CompositionLocalProvider(LocalContentColor provides colors.contentColor) {
        Column(modifier.clip(shape).background(colors.color, shape), content = content)
    }
}

/**
 * One row: [startAction], then [title] over [summary], then [endActions]; [bottomAction] goes below.
 * With [onClick] the whole row is clickable.
 */
@Composable
fun BasicComponent(
    title: String? = null,
    summary: String? = null,
    modifier: Modifier = Modifier,
    startAction: (@Composable () -> Unit)? = null,
    endActions: (@Composable RowScope.() -> Unit)? = null,
    bottomAction: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    role: Role? = null,
    enabled: Boolean = true,
) {
    val colors = MiuixTheme.colorScheme
    val fade = if (enabled) 1f else 0.5f
    Column(
        modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(enabled = enabled, role = role, onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            startAction?.invoke()
            Column(Modifier.weight(1f)) {
                title?.let { Text(it, color = colors.onSurface.copy(alpha = fade), fontWeight = FontWeight.Medium) }
                summary?.let {
                    Text(it, color = colors.onSurfaceVariantSummary.copy(alpha = fade), style = MiuixTheme.textStyles.body2)
                }
            }
            endActions?.let { Row(Modifier.padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically, content = it) }
        }
        bottomAction?.let { Box(Modifier.padding(top = 12.dp)) { it() } }
    }
}

/** Track colour tells on (primary) from off (secondary); a disabled switch is drawn faded. */
@Composable
fun Switch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val colors = MiuixTheme.colorScheme
    val fade = if (enabled) 1f else 0.4f
    Box(
        modifier
            .size(49.dp, 28.dp)
            .clip(CircleShape)
            .background((if (checked) colors.primary else colors.secondary).copy(alpha = fade))
            .then(
                if (onCheckedChange != null) {
                    Modifier.toggleable(checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange)
                } else {
                    Modifier
                },
            )
            .padding(4.dp),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // The thumb's position comes only from the box's alignment, so on each change it jumps
        // straight between the two ends; miuix's own switch animates the thumb as it moves.
        Box(Modifier.size(20.dp).clip(CircleShape).background(colors.onPrimary.copy(alpha = fade)))
    }
}

object SliderDefaults {
    enum class SliderHapticEffect { None, Step }
}

/**
 * Tap or drag to set the value. Within [magnetThreshold] (a fraction of the range) of a key point
 * the value snaps to it, with a tick for [SliderDefaults.SliderHapticEffect.Step].
 */
@Composable
fun Slider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    onValueChangeFinished: (() -> Unit)? = null,
    hapticEffect: SliderDefaults.SliderHapticEffect = SliderDefaults.SliderHapticEffect.None,
    showKeyPoints: Boolean = false,
    keyPoints: List<Float> = emptyList(),
    magnetThreshold: Float = 0.02f,
) {
    val colors = MiuixTheme.colorScheme
    val haptic = LocalHapticFeedback.current
    val current by rememberUpdatedState(value)
    val onChange by rememberUpdatedState(onValueChange)
    val onFinished by rememberUpdatedState(onValueChangeFinished)
    val start = valueRange.start
    val span = valueRange.endInclusive - start
    val fractionOf = { v: Float -> ((v - start) / span).coerceIn(0f, 1f) }
    val setAt = { x: Float, width: Int ->
        val raw = start + (x / width).coerceIn(0f, 1f) * span
        val key = keyPoints.firstOrNull { abs(it - raw) <= magnetThreshold * span }
        if (key != null && key != current && hapticEffect == SliderDefaults.SliderHapticEffect.Step) {
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        }
        onChange(key ?: raw)
    }
    Canvas(
        modifier
            .fillMaxWidth()
            .height(28.dp)
            .pointerInput(enabled, valueRange) {
                if (enabled) {
                    detectTapGestures {
                        setAt(it.x, size.width)
                        onFinished?.invoke()
                    }
                }
            }
            .pointerInput(enabled, valueRange) {
                if (enabled) {
                    detectHorizontalDragGestures(onDragEnd = { onFinished?.invoke() }) { change, _ ->
                        setAt(change.position.x, size.width)
                    }
                }
            },
    ) {
        val h = size.height
        val fade = if (enabled) 1f else 0.4f
        drawRoundRect(colors.secondary, cornerRadius = CornerRadius(h / 2))
        val filled = h + (size.width - h) * fractionOf(value)
        drawRoundRect(colors.primary.copy(alpha = fade), size = Size(filled, h), cornerRadius = CornerRadius(h / 2))
        if (showKeyPoints) {
            keyPoints.forEach {
                val x = h / 2 + (size.width - h) * fractionOf(it)
                drawCircle(colors.onSurfaceVariantSummary, radius = h / 10, center = Offset(x, h / 2))
            }
        }
        drawCircle(colors.onPrimary, radius = h / 2 - 4.dp.toPx(), center = Offset(filled - h / 2, h / 2))
    }
}

@Composable
fun TabRow(
    tabs: List<String>,
    selectedTabIndex: Int,
    onTabSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 42.dp,
) {
    val colors = MiuixTheme.colorScheme
    Row(
        modifier.fillMaxWidth().height(height).selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        tabs.forEachIndexed { i, tab ->
            val selected = i == selectedTabIndex
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (selected) colors.primary else colors.surfaceContainer)
                    .selectable(selected = selected, role = Role.Tab, onClick = { onTabSelected(i) }),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    tab,
                    color = if (selected) colors.onPrimary else colors.onSurfaceVariantSummary,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                )
            }
        }
    }
}

/** [label] is shown while the field is empty. */
@Composable
fun TextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "",
    singleLine: Boolean = false,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
) {
    val colors = MiuixTheme.colorScheme
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        textStyle = MiuixTheme.textStyles.body1.copy(color = colors.onSurface),
        singleLine = singleLine,
        maxLines = if (singleLine) 1 else maxLines,
        minLines = minLines,
        cursorBrush = SolidColor(colors.primary),
        decorationBox = { inner ->
            Box(
                Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(colors.secondary)
                    .padding(16.dp),
            ) {
                if (value.isEmpty() && label.isNotEmpty()) {
                    Text(label, color = colors.onSurfaceVariantSummary)
                }
                inner()
            }
        },
    )
}

/** The small top bar does not collapse, so its connection consumes nothing. */
class ScrollBehavior {
    val nestedScrollConnection: NestedScrollConnection = object : NestedScrollConnection {}
}

@Composable
fun MiuixScrollBehavior(): ScrollBehavior = remember { ScrollBehavior() }

/**
 * The scrollBehavior argument is taken but never read, so the bar takes no part in scrolling;
 * miuix's top bars take a scroll behavior so they can react to how far the content has scrolled.
 */
@Composable
fun SmallTopAppBar(
    title: String,
    modifier: Modifier = Modifier,
    color: Color = MiuixTheme.colorScheme.surface,
    titleColor: Color = MiuixTheme.colorScheme.onSurface,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
    scrollBehavior: ScrollBehavior? = null,
) {
    Row(
        modifier
            .fillMaxWidth()
            .background(color)
            .windowInsetsPadding(
                WindowInsets.statusBars.add(WindowInsets.displayCutout)
                    .only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal),
            )
            .height(56.dp)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        navigationIcon()
        Text(
            title,
            Modifier.weight(1f).padding(horizontal = 8.dp),
            color = titleColor,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
        actions()
    }
}

/**
 * The content fills the screen under the bars; its padding is the bars' heights, or the insets
 * where a bar is empty.
 */
@Composable
fun Scaffold(
    modifier: Modifier = Modifier,
    topBar: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    popupHost: @Composable () -> Unit = {},
    contentWindowInsets: WindowInsets = WindowInsets.systemBars.add(WindowInsets.displayCutout),
    content: @Composable (PaddingValues) -> Unit,
) {
    SubcomposeLayout(modifier.fillMaxSize().background(MiuixTheme.colorScheme.surface)) { constraints ->
        val loose = constraints.copy(minWidth = 0, minHeight = 0)
        val top = subcompose("topBar", topBar).map { it.measure(loose) }
        val bottom = subcompose("bottomBar", bottomBar).map { it.measure(loose) }
        val topHeight = top.maxOfOrNull { it.height } ?: 0
        val bottomHeight = bottom.maxOfOrNull { it.height } ?: 0
        val insets = contentWindowInsets.asPaddingValues(this)
        val padding = PaddingValues(
            start = insets.calculateStartPadding(layoutDirection),
            top = if (topHeight > 0) topHeight.toDp() else insets.calculateTopPadding(),
            end = insets.calculateEndPadding(layoutDirection),
            bottom = if (bottomHeight > 0) bottomHeight.toDp() else insets.calculateBottomPadding(),
        )
        val body = subcompose("content") { content(padding) }.map { it.measure(loose) }
        val popups = subcompose("popupHost", popupHost).map { it.measure(loose) }
        layout(constraints.maxWidth, constraints.maxHeight) {
            body.forEach { it.place(0, 0) }
            top.forEach { it.place(0, 0) }
            bottom.forEach { it.place(0, constraints.maxHeight - bottomHeight) }
            popups.forEach { it.place(0, 0) }
        }
    }
}
