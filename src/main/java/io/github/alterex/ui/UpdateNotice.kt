/*
 * Defines the update state held in UiState and the overview-page card that presents it. The card
 * reads UpdateState only to choose among three status texts and two buttons, and it sends every
 * action to MainViewModel. "Later" dismisses the offer, and the other button either downloads or
 * installs, depending on whether a file is ready. Dragging the title is handled by
 * TitleDragGestureHandler against an Animatable offset, which is reset whenever the offered
 * version changes.
 */
package io.github.alterex.ui

import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import io.github.alterex.R
import io.github.alterex.data.Release
import java.io.File
import kotlin.math.roundToInt
import top.yukonga.miuix.kmp.basic.Button
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton

/** The update offered on the overview page; without a release no notice shows. */
data class UpdateState(
    val release: Release? = null,
    val installed: String = "",
    val checking: Boolean = false,
    val downloading: Boolean = false,
    val progress: Float = 0f,
    val downloaded: File? = null,
)

@Composable
fun UpdateNotice(state: UiState, vm: MainViewModel) {
    val update = state.update
    val scope = rememberCoroutineScope()
    val titleDragY = remember { Animatable(0f) }
    // A title left dragged by the last notice starts at rest for the next version.
    LaunchedEffect(update.release?.version) { snapTitleDragToZero(titleDragY) }
    /**
     * The early return comes after remember and LaunchedEffect, so those calls keep their place in
     * composition and the offset survives while no release is shown.
     */
    val release = update.release ?: return
    val resources = LocalResources.current
    /**
     * Converted once per composition from 96 dp into pixels for the current density, the unit that
     * pointer offsets use.
     */
    val dismissThreshold = with(LocalDensity.current) { 96.dp.toPx() }
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The pointerInput key is the version, so a new release restarts the gesture handler.
            // The offset lambda reads titleDragY during placement, so the title moves without
            // recomposing.
            Text(
                resources.getString(R.string.new_version, release.version),
                modifier = Modifier
                    .pointerInput(release.version, TitleDragGestureHandler(scope, titleDragY, dismissThreshold, vm))
                    .offset { IntOffset(0, titleDragY.value.roundToInt()) },
                fontWeight = FontWeight.Bold,
            )
            Text(resources.getString(R.string.current_v, update.installed))
            // Blank release notes add no line at all.
            if (release.notes.isNotBlank()) Text(release.notes)
            // Downloading takes priority over downloaded, which takes priority over the default
            // prompt. For example, a progress of 0.426 shows as 43%.
            Text(
                when {
                    // Only the host of the APK URL is shown, not the full address.
                    update.downloading -> resources.getString(R.string.downloading_from, Uri.parse(release.apkUrl).host) +
                        " ${(update.progress * 100).roundToInt()}%"
                    update.downloaded != null -> resources.getString(R.string.update_downloaded_and_ready_to_install)
                    else -> resources.getString(R.string.a_new_version_is_available_download_it)
                },
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TextButton(
                    text = resources.getString(R.string.later),
                    onClick = DismissUpdateAction(vm),
                    modifier = Modifier.weight(1f),
                )
                // Once a file is downloaded, the install button replaces the download button.
                // While a download runs, the download button is disabled.
                if (update.downloaded != null) {
                    Button(onClick = InstallDownloadedAction(vm), modifier = Modifier.weight(1f)) {
                        Text(resources.getString(R.string.request_installation))
                    }
                } else {
                    Button(onClick = { vm.downloadUpdate() }, modifier = Modifier.weight(1f), enabled = !update.downloading) {
                        Text(resources.getString(R.string.download_update))
                    }
                }
            }
        }
    }
}
