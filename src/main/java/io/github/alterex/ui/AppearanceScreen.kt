/*
 * Builds the appearance settings page as one lazy-list item. It shows a theme preview, a
 * colour-mode tab row, and cards of switches plus a display-scale slider and dialog. Every value
 * is read from `UiState`, and every change goes back through `MainViewModel`: `setColorMode` for
 * the colour mode, and `setAppearance` with a `copy` of the current appearance for the rest. The
 * only local state is the slider's in-progress value, the dialog's visibility and its text.
 * Several options are disabled below the Android version they need, and their summary text says
 * so.
 */
package io.github.alterex.ui

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.LastPage
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.BlurOn
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.SettingsOverscan
import androidx.compose.material.icons.rounded.ViewAgenda
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.unit.dp
import io.github.alterex.R
import kotlin.math.roundToInt
import top.yukonga.miuix.kmp.basic.BasicComponent
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.SliderDefaults
import top.yukonga.miuix.kmp.basic.Slider
import top.yukonga.miuix.kmp.basic.TabRow
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.overlay.OverlayDialog
import top.yukonga.miuix.kmp.theme.MiuixTheme.colorScheme

/**
 * Adds the appearance controls to a `LazyList`. `state` supplies the current values, and `vm`
 * receives each change the user makes.
 */
fun LazyListScope.appearanceItems(
    state: UiState,
    vm: MainViewModel,
) {
    // The whole page is a single item, so all its controls are composed together rather than as
    // separate list entries.
    item {
        val resources = LocalResources.current
        val appearance = state.appearance
        // Color modes 3..5 are the Monet variants of modes 0..2.
        val monet = state.colorMode >= 3

        Spacer(Modifier.height(32.dp))
        // The preview shows liquid glass only when the liquid-glass flag and blur are both on and
        // the device runs API 33 or later. This check does not look at the floating bar.
        ThemePreviewCardMiuix(
            darkTheme = LocalDarkTheme.current,
            monet = monet,
            floatingNav = appearance.floatingBar,
            liquidGlass = appearance.liquidGlass && appearance.blur && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU,
        )

        Spacer(Modifier.height(72.dp))
        // The tab index is the colour mode modulo 3. A tap keeps the Monet offset: from mode 4,
        // tapping the third tab (index 2) gives 3 + 2 = 5.
        TabRow(
            tabs = listOf(
                resources.getString(R.string.follow_system),
                resources.getString(R.string.light),
                resources.getString(R.string.dark),
            ),
            selectedTabIndex = state.colorMode % 3,
            onTabSelected = { vm.setColorMode((if (monet) 3 else 0) + it) },
            height = 48.dp,
        )

        Card(
            modifier = Modifier
                .padding(top = 12.dp)
                .fillMaxWidth(),
        ) {
            // Toggling Monet keeps the selected tab. From mode 2, switching on gives 2 + 3 = 5,
            // and switching off from 5 gives back 2. The switch is disabled below API 31.
            SuperSwitch(
                title = resources.getString(R.string.use_monet_colors),
                summary = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    resources.getString(R.string.requires_android_12_or_later)
                } else {
                    null
                },
                checked = monet,
                enabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S,
                startAction = { PreferenceIcon(Icons.Rounded.Palette) },
                onCheckedChange = { vm.setColorMode(state.colorMode % 3 + (if (it) 3 else 0)) },
            )
        }

        Card(
            modifier = Modifier
                .padding(top = 12.dp)
                .fillMaxWidth(),
        ) {
            // Blur is disabled below API 33, and the summary then shows the version requirement
            // instead of the description.
            SuperSwitch(
                title = resources.getString(R.string.blur),
                summary = resources.getString(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        R.string.blur_the_top_and_bottom_bars
                    } else {
                        R.string.requires_android_13_or_later
                    },
                ),
                checked = appearance.blur,
                enabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU,
                startAction = { PreferenceIcon(Icons.Rounded.BlurOn) },
                onCheckedChange = { vm.setAppearance(appearance.copy(blur = it)) },
            )
            SuperSwitch(
                title = resources.getString(R.string.floating_bottom_bar),
                summary = resources.getString(R.string.use_an_apple_style_floating_bottom_bar),
                checked = appearance.floatingBar,
                startAction = { PreferenceIcon(Icons.Rounded.ViewAgenda) },
                onCheckedChange = { vm.setAppearance(appearance.copy(floatingBar = it)) },
            )
            // Liquid glass can be toggled only when the floating bar and blur are both on and the
            // API is 33 or later. While disabled, the switch still shows the stored value.
            val hasLiquidGl = appearance.floatingBar && appearance.blur &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            SuperSwitch(
                title = resources.getString(R.string.liquid_glass),
                summary = resources.getString(R.string.apply_liquid_glass_to_the_floating_bottom),
                checked = appearance.liquidGlass,
                enabled = hasLiquidGl,
                startAction = { PreferenceIcon(Icons.Rounded.AutoAwesome) },
                onCheckedChange = { vm.setAppearance(appearance.copy(liquidGlass = it)) },
            )
        }

        Card(
            modifier = Modifier
                .padding(top = 12.dp)
                .fillMaxWidth(),
        ) {
            // Predictive back can be changed only on API 34 and later.
            val canPredictiveBack = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
            SuperSwitch(
                title = resources.getString(R.string.predictive_back_gesture),
                summary = resources.getString(R.string.enable_predictive_back_gesture_support),
                checked = appearance.predictiveBack,
                enabled = canPredictiveBack,
                startAction = { PreferenceIcon(Icons.AutoMirrored.Rounded.LastPage) },
                onCheckedChange = { vm.setAppearance(appearance.copy(predictiveBack = it)) },
            )

            val scale = appearance.scale
            // This value is keyed on the stored scale, so it resets whenever the scale changes,
            // for example after the dialog's OK. While the user drags, only this local value
            // moves, and the view model is written once, when the drag finishes.
            var sliderValue by remember(scale) { mutableFloatStateOf(appearance.scale) }
            // `rememberSaveable` keeps the dialog open across configuration changes.
            var showScaleDialog by rememberSaveable { mutableStateOf(false) }
            BasicComponent(
                title = resources.getString(R.string.display_scale),
                summary = resources.getString(R.string.adjust_the_overall_interface_scale),
                startAction = { PreferenceIcon(Icons.Rounded.SettingsOverscan) },
                endActions = {
                    Text(
                        text = "${(sliderValue * 100).roundToInt()}%",
                        color = colorScheme.onSurfaceVariantActions,
                    )
                    Icon(
                        imageVector = Icons.Rounded.ChevronRight,
                        contentDescription = null,
                        tint = colorScheme.onSurfaceVariantActions,
                    )
                },
                bottomAction = {
                    Slider(
                        value = sliderValue,
                        onValueChange = { sliderValue = it },
                        onValueChangeFinished = { vm.setAppearance(appearance.copy(scale = sliderValue)) },
                        valueRange = 0.8f..1.1f,
                        hapticEffect = SliderDefaults.SliderHapticEffect.Step,
                        showKeyPoints = true,
                        keyPoints = listOf(0.8f, 0.9f, 1.0f, 1.1f),
                        magnetThreshold = 0.01f,
                    )
                },
                onClick = { showScaleDialog = true },
            )
            // Offers exact entry of the scale as a whole percentage, as an alternative to
            // dragging.
            OverlayDialog(
                show = showScaleDialog,
                title = resources.getString(R.string.display_scale),
                summary = "80% - 110%",
                onDismissRequest = { showScaleDialog = false },
                content = {
                    var percentText by remember(showScaleDialog) {
                        mutableStateOf(appearance.scale.times(100).roundToInt().toString())
                    }
                    val enteredPercent = percentText.toIntOrNull()
                    TextField(
                        value = percentText,
                        onValueChange = {
                            if (it.length <= 3 && it.all(Char::isDigit)) {
                                percentText = it
                            }
                        },
                        singleLine = true,
                    )
                    Row(
                        modifier = Modifier.padding(top = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Cancel only hides the dialog; the typed text is dropped on the next
                        // reset.
                        TextButton(
                            text = resources.getString(R.string.cancel),
                            onClick = { showScaleDialog = false },
                            modifier = Modifier.weight(1f),
                        )
                        // OK is enabled only for 80 to 110. Entering 95 saves 95 / 100f = 0.95f,
                        // which also re-keys the slider state.
                        TextButton(
                            text = resources.getString(R.string.ok),
                            onClick = {
                                percentText.toIntOrNull()?.let { percent ->
                                    val clampedPercent = percent.coerceIn(80, 110)
                                    vm.setAppearance(appearance.copy(scale = clampedPercent / 100f))
                                }
                                showScaleDialog = false
                            },
                            enabled = enteredPercent in 80..110,
                            modifier = Modifier.weight(1f),
                        )
                    }
                },
            )
        }
    }
}

/**
 * Shared leading icon for every row, with end padding and an `onSurface` tint. It has no content
 * description because the row title already labels it.
 */
@Composable
private fun PreferenceIcon(icon: ImageVector) {
    Icon(
        modifier = Modifier.padding(end = 6.dp),
        imageVector = icon,
        contentDescription = null,
        tint = colorScheme.onSurface,
    )
}
