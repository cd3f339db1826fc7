package io.github.alterex.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.FilterAlt
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LifecycleEventEffect
import io.github.alterex.R
import io.github.alterex.ui.component.DampedDragAnimationHolder
import io.github.alterex.ui.component.miuix.animation.DampedDragAnimation
import io.github.alterex.ui.component.resetDampedDragOffset
import io.github.alterex.ui.component.snapDampedDragOffset
import io.github.alterex.ui.component.syncDragSelection
import io.github.alterex.ui.component.syncSelectedIndex
import io.github.alterex.ui.util.BlurredBar
import io.github.alterex.ui.util.rememberBlurBackdrop
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.SmallTopAppBar
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.blur.LayerBackdrop
import top.yukonga.miuix.kmp.blur.layerBackdrop
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.theme.darkColorScheme
import top.yukonga.miuix.kmp.theme.lightColorScheme

private const val SCREEN_MAIN = 0
private const val SCREEN_APPEARANCE = 1
private const val SCREEN_ABOUT = 2

/** Colour modes: 0 system, 1 light, 2 dark; 3..5 are the same with Monet colours. */
fun Int.isDarkMode(systemDark: Boolean): Boolean = when (this % 3) {
    1 -> false
    2 -> true
    else -> systemDark
}

/** Pops the top screen; the main screen at the bottom of the stack stays. */
fun alteRexScreenNavigateBack(backStack: MutableState<List<Int>>) {
    if (backStack.value.size > 1) backStack.value = backStack.value.dropLast(1)
}

/**
 * The app's root: theme from the stored colour mode (MainActivity has applied [initialColorMode] to
 * the status bar), display scale, the four pages and the appearance and about screens.
 */
@Composable
fun AlteRexApp(initialColorMode: Int) {
    val activity = LocalContext.current as ComponentActivity
    val vm = remember(activity) {
        ViewModelProvider(activity, ViewModelProvider.AndroidViewModelFactory(activity.application))[MainViewModel::class.java]
    }
    val state by vm.state.collectAsState()
    // Markers from X arrive while the app is away, so coming back shows them.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refresh() }
    val colorMode = state.colorMode
    val dark = colorMode.isDarkMode(isSystemInDarkTheme())
    val colors = if (colorMode >= 3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (dark) {
            darkColorScheme(colorResource(android.R.color.system_accent1_200))
        } else {
            lightColorScheme(colorResource(android.R.color.system_accent1_600))
        }
    } else if (dark) {
        darkColorScheme()
    } else {
        lightColorScheme()
    }
    val density = LocalDensity.current
    CompositionLocalProvider(
        LocalDarkTheme provides dark,
        LocalDensity provides Density(density.density * state.appearance.scale, density.fontScale),
    ) {
        MiuixTheme(colors = colors) {
            AlteRexScreens(state, vm)
            UpdateResultDialog(state.activation, DismissActivationAction(vm), RetryActivationAction(vm))
        }
    }
}

@Composable
private fun AlteRexScreens(state: UiState, vm: MainViewModel) {
    val backStack = rememberSaveable { mutableStateOf(listOf(SCREEN_MAIN)) }
    val page = rememberSaveable { mutableIntStateOf(0) }
    val screen = backStack.value.last()
    val predictive = state.appearance.predictiveBack
    var backProgress by remember { mutableFloatStateOf(0f) }
    val popAction = remember(backStack) { NavigateBackAction(backStack) }
    PredictiveBackHandler(enabled = predictive && backStack.value.size > 1) { events ->
        try {
            events.collect { backProgress = it.progress }
            popAction()
        } finally {
            backProgress = 0f
        }
    }
    val subScreen = Modifier.graphicsLayer {
        scaleX = 1f - backProgress * 0.1f
        scaleY = 1f - backProgress * 0.1f
    }
    when (screen) {
        SCREEN_MAIN -> MainScreen(state, vm, page, backStack)
        SCREEN_APPEARANCE -> Box(subScreen) {
            BackHandler(enabled = !predictive, onBack = remember(backStack) { AppearanceBackHandlerAction(backStack) })
            AppearanceScreen(state, vm, remember(backStack) { AppearanceNavigateBackAction(backStack) })
        }
        SCREEN_ABOUT -> Box(subScreen) {
            BackHandler(enabled = !predictive, onBack = remember(backStack) { AboutBackHandlerAction(backStack) })
            AboutScreen(state, vm, remember(backStack) { AboutNavigateBackAction(backStack) })
        }
        else -> UnknownScreenProvider(screen)
    }
}

@Composable
private fun MainScreen(state: UiState, vm: MainViewModel, pageState: MutableIntState, backStack: MutableState<List<Int>>) {
    val resources = LocalResources.current
    var page by pageState
    val labels = listOf(R.string.overview, R.string.rules, R.string.history, R.string.settings)
        .map { resources.getString(it) }
    val icons = listOf(Icons.Rounded.Home, Icons.Rounded.FilterAlt, Icons.Rounded.History, Icons.Rounded.Settings)
    val appearance = state.appearance
    val backdrop = rememberBlurBackdrop(appearance.blur)
    Scaffold(
        topBar = {
            BlurredBar(backdrop = backdrop) {
                SmallTopAppBar(
                    title = labels[page],
                    color = if (backdrop != null) Color.Transparent else MiuixTheme.colorScheme.surface,
                )
            }
        },
        bottomBar = {
            if (appearance.floatingBar) {
                Box(Modifier.navigationBarsPadding().padding(horizontal = 24.dp, vertical = 12.dp)) {
                    if (appearance.liquidGlass && backdrop != null) {
                        LiquidGlassBar(page, labels, icons) { page = it }
                    } else {
                        PlainFloatingBar(page, labels, icons) { page = it }
                    }
                }
            } else {
                BlurredBar(backdrop = backdrop) {
                    DockedBar(page, labels, icons, if (backdrop != null) Color.Transparent else MiuixTheme.colorScheme.surface) {
                        page = it
                    }
                }
            }
        },
    ) { padding ->
        Box(modifier = if (backdrop != null) Modifier.layerBackdrop(backdrop) else Modifier) {
            when (page) {
                0 -> OverviewPage(state, vm, padding)
                1 -> RulesPage(state, vm, padding)
                2 -> HistoryPage(state, vm, padding)
                else -> SettingsPage(
                    state,
                    vm,
                    padding,
                    onOpenAppearance = { backStack.value += SCREEN_APPEARANCE },
                    onOpenAbout = { backStack.value += SCREEN_ABOUT },
                )
            }
        }
    }
}

/**
 * The floating bar with a glass indicator that follows the selected page and can be dragged to
 * another one; the bar itself highlights nothing (page -1), the indicator does.
 */
@Composable
private fun LiquidGlassBar(page: Int, labels: List<String>, icons: List<ImageVector>, onSelect: (Int) -> Unit) {
    val selectedPage by rememberUpdatedState(page)
    val select by rememberUpdatedState(onSelect)
    val holder = remember { DampedDragAnimationHolder().apply { instance = DampedDragAnimation(page.toFloat()) } }
    val currentIndex = remember { mutableIntStateOf(page) }
    val dragOffset = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    var cellWidth by remember { mutableFloatStateOf(0f) }
    LaunchedEffect(holder) {
        launch { syncSelectedIndex({ selectedPage }, currentIndex) }
        syncDragSelection(currentIndex, holder.instance!!) { select(it) }
    }
    val density = LocalDensity.current
    Box(
        Modifier
            .fillMaxWidth()
            .onSizeChanged { cellWidth = (it.width - with(density) { 8.dp.toPx() }) / labels.size },
    ) {
        PlainFloatingBar(-1, labels, icons) { currentIndex.intValue = it }
        Box(
            Modifier
                .padding(4.dp)
                .offset {
                    val position = (holder.instance?.value ?: 0f) * cellWidth + dragOffset.value
                    IntOffset(position.roundToInt(), 0)
                }
                .width(with(density) { cellWidth.toDp() })
                .height(56.dp)
                .clip(CircleShape)
                .background(MiuixTheme.colorScheme.primary.copy(alpha = 0.18f))
                .pointerInput(labels.size) {
                    detectDragGestures(
                        onDrag = { change, amount ->
                            change.consume()
                            scope.launch { snapDampedDragOffset(dragOffset, amount) }
                        },
                        onDragEnd = {
                            val position = (holder.instance?.value ?: 0f) * cellWidth + dragOffset.value
                            val target = (position / cellWidth.coerceAtLeast(1f)).roundToInt()
                            scope.launch { resetDampedDragOffset(dragOffset) }
                            currentIndex.intValue = target.coerceIn(0, labels.lastIndex)
                        },
                        onDragCancel = { scope.launch { resetDampedDragOffset(dragOffset) } },
                    )
                },
        )
    }
}

@Composable
private fun DockedBar(
    page: Int,
    labels: List<String>,
    icons: List<ImageVector>,
    color: Color,
    onSelect: (Int) -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(color)
            .navigationBarsPadding()
            .height(64.dp)
            .selectableGroup(),
    ) {
        icons.forEachIndexed { i, icon ->
            val tint = if (page == i) MiuixTheme.colorScheme.primary else MiuixTheme.colorScheme.onSurface
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .selectable(selected = page == i, role = Role.Tab, onClick = { onSelect(i) }),
                verticalArrangement = Arrangement.spacedBy(1.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(icon, contentDescription = null, tint = tint)
                Text(text = labels[i], color = tint, fontSize = 11.sp, lineHeight = 14.sp, maxLines = 1)
            }
        }
    }
}

@Composable
private fun AppearanceScreen(state: UiState, vm: MainViewModel, onBack: () -> Unit) {
    val resources = LocalResources.current
    val backdrop = rememberBlurBackdrop(state.appearance.blur)
    Scaffold(
        topBar = {
            BlurredBar(backdrop = backdrop) {
                SmallTopAppBar(
                    title = resources.getString(R.string.appearance),
                    color = if (backdrop != null) Color.Transparent else MiuixTheme.colorScheme.surface,
                    navigationIcon = { BackIcon(onBack) },
                )
            }
        },
    ) { padding ->
        Box(modifier = if (backdrop != null) Modifier.layerBackdrop(backdrop) else Modifier) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = 12.dp,
                    top = padding.calculateTopPadding(),
                    end = 12.dp,
                    bottom = padding.calculateBottomPadding() + 12.dp,
                ),
            ) {
                appearanceItems(state, vm)
            }
        }
    }
}

@Composable
private fun BackIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = LocalResources.current.getString(R.string.back_settings),
            tint = MiuixTheme.colorScheme.onBackground,
        )
    }
}

@Composable
private fun AboutScreen(state: UiState, vm: MainViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val resources = LocalResources.current
    // The project's page, as the update check derives it from the app id.
    val project = "https://github.com/" + context.packageName.removePrefix("io.github.").replace('.', '/')
    val about = remember(resources) {
        AboutUiState(
            title = resources.getString(R.string.about),
            appName = resources.getString(R.string.app_name),
            versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty(),
            links = listOf(
                AboutLink(resources.getString(R.string.source_github), project),
                AboutLink(resources.getString(R.string.official_github_release_server), "$project/releases"),
            ),
        )
    }
    AboutScreenMiuix(
        state = about,
        actions = AboutScreenActions(onBack = onBack, onOpenLink = { openLink(context, it, vm) }),
        enableBlur = state.appearance.blur,
    )
}

private fun openLink(context: Context, url: String, vm: MainViewModel) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: ActivityNotFoundException) {
        vm.message(context.getString(R.string.no_app_available_to_open_this_link))
    }
}
