/*
 * Renders an about page: a header with the logo, app name and version drawn on an effect
 * background, and a lazy list whose first item is an empty spacer as tall as that header, so the
 * header seems to scroll away under the list. AboutScreenMiuix owns the list state and the
 * spacer's pixel height. From these it derives a 0–1 scroll progress that fades in the top bar
 * title and switches the bar between transparent, solid and blurred. AboutContent measures the
 * header and reports the spacer height back through a callback. It also turns the list offset into
 * separate fade progresses for the version, name and icon, in that order. Texture blur and the
 * shader background are used only when blur is enabled and the platform supports runtime shaders.
 */
package io.github.alterex.ui

import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.add
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.captionBar
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.input.nestedscroll.nestedScroll
import io.github.alterex.R
import io.github.alterex.ui.component.miuix.effect.BgEffectBackground
import io.github.alterex.ui.component.miuix.effect.ColorBlendToken
import io.github.alterex.ui.util.BlurredBar
import io.github.alterex.ui.util.rememberBlurBackdrop
import kotlinx.coroutines.flow.onEach
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.CardDefaults
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.MiuixScrollBehavior
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.ScrollBehavior
import top.yukonga.miuix.kmp.basic.SmallTopAppBar
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.blur.BlendColorEntry
import top.yukonga.miuix.kmp.blur.BlurBlendMode
import top.yukonga.miuix.kmp.blur.BlurColors
import top.yukonga.miuix.kmp.blur.layerBackdrop
import top.yukonga.miuix.kmp.blur.rememberLayerBackdrop
import top.yukonga.miuix.kmp.blur.textureBlur
import top.yukonga.miuix.kmp.preference.ArrowPreference
import top.yukonga.miuix.kmp.shader.isRuntimeShaderSupported
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.utils.overScrollVertical
import top.yukonga.miuix.kmp.utils.scrollEndHaptic

/**
 * 关于页（Miuix 版）。
 *
 * 布局：大图标 + 项目名 + 版本号 + 卡片内的 ArrowPreference 链接列表（来自 [AboutUiState.links]）。
 */
@Composable
internal fun AboutScreenMiuix(
    state: AboutUiState,
    actions: AboutScreenActions,
    enableBlur: Boolean,
) {
    val resources = LocalResources.current
    val topAppBarScrollBehavior = MiuixScrollBehavior()
    val lazyListState = rememberLazyListState()
    // Pixel height of the spacer item, reported by AboutContent; it stays 0 until the spacer is
    // first measured, and scrollProgress reads that 0 as "no progress yet".
    var logoHeightPx by remember { mutableIntStateOf(0) }
    // Collapse progress, from 0 to 1. For example, with a spacer of 600 px and a scroll offset of
    // 300 px on item 0, the progress is 0.5. Once the spacer has scrolled past, the first visible
    // index is above 0 and the progress is pinned to 1.
    val scrollProgress by remember {
        derivedStateOf {
            if (logoHeightPx <= 0) {
                0f
            } else {
                val index = lazyListState.firstVisibleItemIndex
                val offset = lazyListState.firstVisibleItemScrollOffset
                if (index > 0) 1f else (offset.toFloat() / logoHeightPx).coerceIn(0f, 1f)
            }
        }
    }
    val backdrop = rememberBlurBackdrop(enableBlur)
    // The bar blurs only when a backdrop exists and the header is fully collapsed; at any lower
    // progress the bar stays unblurred.
    val barBlur = backdrop != null && scrollProgress == 1f
    // The title stays invisible until the progress passes 0.35, then fades linearly to full
    // opacity at 1. For example, a progress of 0.675 gives (0.675 - 0.35) / 0.65 = 0.5.
    val titleAlpha = ((scrollProgress - 0.35f) / 0.65f).coerceIn(0f, 1f)
    // A solid surface colour is used only when the header is fully collapsed without blur; while
    // blurring, the bar stays transparent so the blur drawn by BlurredBar shows through.
    val topBarColor = when {
        barBlur -> Color.Transparent
        scrollProgress == 1f -> MiuixTheme.colorScheme.surface
        else -> Color.Transparent
    }
    // 只处理水平 insets。
    val miuixContentInsets = WindowInsets.systemBars
        .add(WindowInsets.displayCutout)
        .only(WindowInsetsSides.Horizontal)

    // The Scaffold passes the top bar's height to the content as innerPadding, and AboutContent
    // uses it to place both the header and the list.
    Scaffold(
        topBar = {
            BlurredBar(
                backdrop = backdrop,
                blurActive = barBlur,
            ) {
                // The same scroll behaviour object is wired to the list's nestedScroll in
                // AboutContent, so list drags also reach the top bar.
                SmallTopAppBar(
                    title = state.title,
                    color = topBarColor,
                    titleColor = MiuixTheme.colorScheme.onSurface.copy(alpha = titleAlpha),
                    navigationIcon = {
                        IconButton(onClick = actions.onBack) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                                contentDescription = resources.getString(R.string.back_settings),
                                tint = MiuixTheme.colorScheme.onBackground,
                            )
                        }
                    },
                    scrollBehavior = topAppBarScrollBehavior,
                )
            }
        },
        popupHost = { },
        contentWindowInsets = miuixContentInsets,
    ) { innerPadding ->
        Box(modifier = if (backdrop != null) Modifier.layerBackdrop(backdrop) else Modifier) {
            // The Box registers the page content on the same backdrop object that is handed to
            // BlurredBar, but only when a backdrop exists.
            AboutContent(
                state = state,
                actions = actions,
                enableBlur = enableBlur,
                innerPadding = innerPadding,
                topAppBarScrollBehavior = topAppBarScrollBehavior,
                lazyListState = lazyListState,
                scrollProgress = scrollProgress,
                onLogoHeightChanged = { logoHeightPx = it },
            )
        }
    }
}

/**
 * Draws the collapsing header behind a LazyColumn. It measures each header element's bottom edge
 * in window coordinates and maps the list's scroll offset to staged fade-and-shrink progresses. It
 * reports the spacer height to the caller through onLogoHeightChanged.
 */
@Composable
private fun AboutContent(
    state: AboutUiState,
    actions: AboutScreenActions,
    enableBlur: Boolean,
    innerPadding: PaddingValues,
    topAppBarScrollBehavior: ScrollBehavior,
    lazyListState: LazyListState,
    scrollProgress: Float,
    onLogoHeightChanged: (Int) -> Unit,
) {
    val aboutLayoutDirection = LocalLayoutDirection.current
    val aboutDensity = LocalDensity.current

    // === About 区滚动效果链路：渐变背景 → 图标/文字缩放 ===
    val aboutBackdrop = rememberLayerBackdrop()
    // Texture blur on the header and card needs blur enabled, Android 13 or later, and runtime
    // shader support.
    val blurSupported = enableBlur &&
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        isRuntimeShaderSupported()
    val isInDark = LocalDarkTheme.current
    // The animated background has a stricter requirement of Android 15 or later. It is recomputed
    // only when enableBlur changes.
    val effectBackground = remember(enableBlur) {
        isRuntimeShaderSupported() && enableBlur &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
    }
    // The card's blend tokens are chosen once per theme change.
    val blurColors = remember(isInDark) {
        if (isInDark) ColorBlendToken.Overlay_Thin_Light else ColorBlendToken.Pured_Regular_Light
    }
    // 浅色 About logo 用暗叠加，深色用亮叠加。
    val aboutLogoBlendColors = remember(isInDark) {
        // The list is remembered per theme, so the icon and name blurs receive the same instance
        // until the theme flips.
        if (isInDark) {
            listOf(
                BlendColorEntry(
                    color = Color(0xE6A1A1A1),
                    mode = BlurBlendMode.ColorDodge,
                ),
                BlendColorEntry(
                    color = Color(0x4DE6E6E6),
                    mode = BlurBlendMode.LinearLight,
                ),
                BlendColorEntry(
                    color = Color(0xFF1AF500),
                    mode = BlurBlendMode.Lab,
                ),
            )
        } else {
            listOf(
                BlendColorEntry(
                    color = Color(0xCC4A4A4A),
                    mode = BlurBlendMode.ColorBurn,
                ),
                BlendColorEntry(
                    color = Color(0xFF4F4F4F),
                    mode = BlurBlendMode.LinearLight,
                ),
                BlendColorEntry(
                    color = Color(0xFF1AF200),
                    mode = BlurBlendMode.Lab,
                ),
            )
        }
    }

    // 图标/项目名/版本号的位置（底边在窗口中的 y）与淡出进度
    var aboutLogoHeightDp by remember { mutableStateOf(300.dp) }
    // Bottom edge of the spacer item in the window. It is rewritten on every placement, so it
    // moves as the list scrolls.
    val aboutLogoAreaY = remember { mutableFloatStateOf(0f) }
    // Bottom edges of the icon, name and version. Each is recorded once, at the first placement
    // where it is still 0, and is never updated after that.
    val aboutIconY = remember { mutableFloatStateOf(0f) }
    val aboutProjectNameY = remember { mutableFloatStateOf(0f) }
    val aboutVersionCodeY = remember { mutableFloatStateOf(0f) }
    val aboutIconProgress = remember { mutableFloatStateOf(0f) }
    val aboutProjectNameProgress = remember { mutableFloatStateOf(0f) }
    val aboutVersionCodeProgress = remember { mutableFloatStateOf(0f) }
    // The spacer's bottom edge as captured on the first scroll emission; 0 means it has not been
    // captured yet.
    val aboutInitialLogoAreaY = remember { mutableFloatStateOf(0f) }
    // The effect restarts only if the list state object changes. The snapshotFlow emits whenever
    // the first item's scroll offset changes.
    LaunchedEffect(lazyListState) {
        snapshotFlow {
            lazyListState.firstVisibleItemScrollOffset
        }.onEach { offset ->
            if (lazyListState.firstVisibleItemIndex > 0) {
                // With the spacer off screen, every header element is fully faded, whatever the
                // offset.
                aboutIconProgress.floatValue = 1f
                aboutProjectNameProgress.floatValue = 1f
                aboutVersionCodeProgress.floatValue = 1f
                return@onEach
            }
            // The first emission happens before any user scroll, so this capture records the
            // spacer's resting bottom edge.
            if (aboutInitialLogoAreaY.floatValue == 0f) {
                aboutInitialLogoAreaY.floatValue = aboutLogoAreaY.floatValue
            }
            // 自下而上依次淡出：版本号 → 项目名 → 图标
            val areaBottom = aboutInitialLogoAreaY.floatValue
            // Each element starts fading only after the element below it has finished. For
            // example, with a spacer bottom of 900 and element bottoms of version 800, name 760
            // and icon 700, the distances are 100, 40 and 60. An offset of 120 then gives version
            // 1, name 0.5 and icon 0. The floor of 1 avoids division by zero when positions are
            // unmeasured or equal.
            val versionCodeDistance = (areaBottom - aboutVersionCodeY.floatValue).coerceAtLeast(1f)
            val projectNameDistance =
                (aboutVersionCodeY.floatValue - aboutProjectNameY.floatValue).coerceAtLeast(1f)
            val iconDistance = (aboutProjectNameY.floatValue - aboutIconY.floatValue).coerceAtLeast(1f)
            val scrolled = offset.toFloat()
            aboutVersionCodeProgress.floatValue = (scrolled / versionCodeDistance).coerceIn(0f, 1f)
            aboutProjectNameProgress.floatValue =
                ((scrolled - versionCodeDistance) / projectNameDistance).coerceIn(0f, 1f)
            aboutIconProgress.floatValue =
                ((scrolled - versionCodeDistance - projectNameDistance) / iconDistance).coerceIn(0f, 1f)
        }.collect { }
    }

    // The list's content padding omits the bottom inset, because the about item adds the bottom
    // padding itself.
    val scrollInner = PaddingValues(
        start = innerPadding.calculateStartPadding(aboutLayoutDirection),
        top = innerPadding.calculateTopPadding(),
        end = innerPadding.calculateEndPadding(aboutLayoutDirection),
    )

    // The header sits 40 dp lower than the list's top padding; the spacer height formula below
    // cancels this offset back out.
    val aboutInsets = PaddingValues(
        start = innerPadding.calculateStartPadding(aboutLayoutDirection),
        top = innerPadding.calculateTopPadding() + 40.dp,
        end = innerPadding.calculateEndPadding(aboutLayoutDirection),
    )

    // The effect flag is passed twice, and aboutBackdrop is attached as a layer so the header and
    // card texture blurs can sample the background. The last lambda yields 1 - scrollProgress,
    // which falls from 1 to 0 as the header collapses.
    BgEffectBackground(
        effectBackground,
        Modifier.fillMaxSize(),
        Modifier.layerBackdrop(aboutBackdrop),
        true,
        effectBackground,
        { 1f - scrollProgress },
    ) {
        // The header is laid out before the list in the same container, so the list draws over it.
        // Its measured height is stored in dp so that the spacer can match it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = aboutInsets.calculateStartPadding(aboutLayoutDirection),
                    top = aboutInsets.calculateTopPadding() + 52.dp,
                    end = aboutInsets.calculateEndPadding(aboutLayoutDirection),
                )
                .onSizeChanged { size ->
                    aboutLogoHeightDp = with(aboutDensity) {
                        size.height.toDp()
                    }
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A 100 dp box holding a larger image, clipped to its bounds. As the icon progress
            // goes from 0 to 1, the box fades to transparent and shrinks to 95 %.
            Box(
                modifier = Modifier
                    .size(100.dp)
                    .clipToBounds()
                    .graphicsLayer {
                        alpha = 1f - aboutIconProgress.floatValue
                        scaleX = 1f - aboutIconProgress.floatValue * 0.05f
                        scaleY = 1f - aboutIconProgress.floatValue * 0.05f
                    }
                    .onGloballyPositioned { coordinates ->
                        if (aboutIconY.floatValue != 0f) return@onGloballyPositioned
                        // The bottom edge is the window y plus the measured height, matching how
                        // the spacer edge is measured.
                        aboutIconY.floatValue = (coordinates.positionInWindow().y + coordinates.size.height)
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The 145 dp image overflows the 100 dp box, and clipToBounds crops it. It is
                // tinted with the theme's foreground colour, and when blur is supported it is
                // blended with the backdrop using DstIn.
                Image(
                    painter = painterResource(id = R.drawable.ic_about),
                    contentDescription = null,
                    modifier = Modifier
                        .requiredSize(145.dp)
                        .then(
                            if (blurSupported) {
                                Modifier.textureBlur(
                                    backdrop = aboutBackdrop,
                                    shape = RoundedCornerShape(0.dp),
                                    blurRadius = 150f,
                                    colors = BlurColors(blendColors = aboutLogoBlendColors),
                                    blendMode = BlendMode.DstIn,
                                    enabled = true,
                                )
                            } else {
                                Modifier
                            },
                        ),
                    colorFilter = ColorFilter.tint(MiuixTheme.colorScheme.onBackground),
                )
            }
            Text(
                modifier = Modifier
                    .padding(top = 12.dp, bottom = 5.dp)
                    .onGloballyPositioned { coordinates ->
                        if (aboutProjectNameY.floatValue != 0f) return@onGloballyPositioned
                        // Recorded once, on the first placement with a non-zero value, just like
                        // the icon edge.
                        aboutProjectNameY.floatValue = (coordinates.positionInWindow().y + coordinates.size.height)
                    }
                    .graphicsLayer {
                        // The name fades and shrinks to 95 % as its own progress runs from 0 to 1,
                        // after the version has finished fading.
                        alpha = 1f - aboutProjectNameProgress.floatValue
                        scaleX = 1f - aboutProjectNameProgress.floatValue * 0.05f
                        scaleY = 1f - aboutProjectNameProgress.floatValue * 0.05f
                    }
                    .then(
                        if (blurSupported) {
                            Modifier.textureBlur(
                                backdrop = aboutBackdrop,
                                shape = RoundedCornerShape(0.dp),
                                blurRadius = 150f,
                                colors = BlurColors(blendColors = aboutLogoBlendColors),
                                blendMode = BlendMode.DstIn,
                                enabled = true,
                            )
                        } else {
                            Modifier
                        },
                    ),
                text = state.appName,
                color = MiuixTheme.colorScheme.onBackground,
                fontSize = 35.sp,
                fontWeight = FontWeight.Bold,
            )
            // The version text fills the width, so TextAlign.Center centres it under the name.
            Text(
                modifier = Modifier
                    .fillMaxWidth()
                    .graphicsLayer {
                        alpha = 1f - aboutVersionCodeProgress.floatValue
                        scaleX = 1f - aboutVersionCodeProgress.floatValue * 0.05f
                        scaleY = 1f - aboutVersionCodeProgress.floatValue * 0.05f
                    }
                    .onGloballyPositioned { coordinates ->
                        if (aboutVersionCodeY.floatValue != 0f) return@onGloballyPositioned
                        // The version's bottom edge is the lowest of the three, so its distance to
                        // the spacer bottom is spent first.
                        aboutVersionCodeY.floatValue = (coordinates.positionInWindow().y + coordinates.size.height)
                    },
                text = state.versionName,
                color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }
        // The list fills the screen over the header. Its nested scroll feeds the top bar, and the
        // default overscroll effect is disabled in favour of the overScrollVertical modifier.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .scrollEndHaptic()
                .overScrollVertical()
                .nestedScroll(topAppBarScrollBehavior.nestedScrollConnection),
            state = lazyListState,
            contentPadding = PaddingValues(
                start = scrollInner.calculateStartPadding(aboutLayoutDirection),
                top = scrollInner.calculateTopPadding(),
                end = scrollInner.calculateEndPadding(aboutLayoutDirection),
            ),
            overscrollEffect = null,
        ) {
            // 占位项：与上方 logo 区等高，滚动时用于计算折叠进度
            item(key = "logoSpacer") {
                // The spacer height works out to the header height plus 218 dp (52 + 40 + 126).
                // For a 200 dp header, the spacer is 418 dp. Its pixel height drives
                // scrollProgress, and its window bottom drives the staged fades.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(
                            aboutLogoHeightDp + 52.dp + aboutInsets.calculateTopPadding() -
                                scrollInner.calculateTopPadding() + 126.dp,
                        )
                        .onSizeChanged { size ->
                            onLogoHeightChanged(size.height)
                        }
                        .onGloballyPositioned { coordinates ->
                            aboutLogoAreaY.floatValue = (coordinates.positionInWindow().y + coordinates.size.height)
                        },
                    contentAlignment = Alignment.TopCenter,
                ) {}
            }
            // The about item is at least as tall as the list viewport, so the list can scroll the
            // spacer fully off screen and reach a progress of 1.
            item(key = "about") {
                Column(
                    modifier = Modifier
                        .fillParentMaxHeight()
                        .padding(bottom = innerPadding.calculateBottomPadding() + 12.dp),
                ) {
                    // With blur, the card is transparent and takes its look from the texture blur;
                    // otherwise it uses the surface container colour.
                    Card(
                        modifier = Modifier
                            .padding(horizontal = 12.dp)
                            .then(
                                if (blurSupported) {
                                    Modifier.textureBlur(
                                        backdrop = aboutBackdrop,
                                        shape = RoundedCornerShape(16.dp),
                                        blurRadius = 60f,
                                        colors = BlurColors(blendColors = blurColors),
                                        enabled = true,
                                    )
                                } else {
                                    Modifier
                                },
                            ),
                        colors = CardDefaults.defaultColors(
                            if (blurSupported) Color.Transparent else MiuixTheme.colorScheme.surfaceContainer,
                            Color.Transparent,
                        ),
                    ) {
                        // Each link becomes one row that passes its URL to onOpenLink; an empty
                        // list leaves an empty card.
                        state.links.forEach { link ->
                            ArrowPreference(
                                title = link.fullText,
                                onClick = { actions.onOpenLink(link.url) },
                            )
                        }
                    }
                    // The trailing space equals the bottom insets of the navigation bar plus the
                    // caption bar, so the last row is not covered by them.
                    Spacer(
                        Modifier.height(
                            WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() +
                                WindowInsets.captionBar.asPaddingValues().calculateBottomPadding(),
                        ),
                    )
                }
            }
        }
    }
}
