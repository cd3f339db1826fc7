/*
 * Shows the result of an update scan and its activation in a scrollable dialog built from an
 * UpdateActivationState. The optional scan JSON supplies counts, host version, scan mode and
 * optional media and ssp sub-results, while the module version and activation phase always appear.
 * Dismissing, from outside the dialog or with the close button, goes to onDismiss. A retry button
 * calling onRetry appears only when the phase is FAILED.
 */
package io.github.alterex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.unit.dp
import io.github.alterex.R
import io.github.alterex.data.ActivationPhase
import io.github.alterex.data.UpdateActivationState
import top.yukonga.miuix.kmp.basic.Button
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.overlay.OverlayDialog

@Composable
fun UpdateResultDialog(state: UpdateActivationState?, onDismiss: () -> Unit, onRetry: () -> Unit) {
    // A null or dismissed state draws nothing, so callers hide the dialog by changing the state;
    // that is why show is always true below.
    if (state == null || state.dismissed) return
    val resources = LocalResources.current
    OverlayDialog(
        show = true,
        title = resources.getString(R.string.update_result_title),
        onDismissRequest = onDismiss,
    ) {
        // Height is capped at 460dp with vertical scrolling, so long scan results scroll instead
        // of growing the dialog.
        Column(
            modifier = Modifier
                .heightIn(max = 460.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Without a scan object only the module and phase lines appear; optInt and optLong
            // give 0 for missing keys, so absent counts show as zero.
            state.scan?.let { scan ->
                val total = scan.optInt("total")
                val success = scan.optInt("success")
                // The failed count is clamped at zero: total 10 with success 12 shows 0 failed,
                // not -2.
                Text(
                    resources.getString(R.string.update_scan_counts, total, success, (total - success).coerceAtLeast(0)),
                )
                Text(
                    resources.getString(
                        R.string.update_scan_host,
                        scan.optString("hostVersion"),
                        scan.optLong("hostCode"),
                    ),
                )
                // Any mode value other than the three listed falls through to the failed-scan
                // text.
                val mode = when (scan.optString("mode")) {
                    "dexkit" -> resources.getString(R.string.update_scan_dexkit)
                    "fast" -> resources.getString(R.string.update_scan_fast)
                    "cache" -> resources.getString(R.string.update_scan_cache)
                    else -> resources.getString(R.string.update_scan_failed)
                }
                Text(mode)
                // Media counts are passed success first, then total, the reverse of the order used
                // for update_scan_counts.
                scan.optJSONObject("media")?.let { media ->
                    Text(resources.getString(R.string.update_media_scan, media.optInt("success"), media.optInt("total")))
                }
                scan.optJSONObject("ssp")?.let { ssp ->
                    val spTotal = ssp.optInt("total")
                    val spOk = ssp.optInt("success")
                    // The ssp line puts a label before the scan-count format and clamps its
                    // failures the same way.
                    Text(
                        resources.getString(R.string.ssp_video_ad_adapter) + ": " +
                            resources.getString(R.string.update_scan_counts, spTotal, spOk, (spTotal - spOk).coerceAtLeast(0)),
                    )
                }
            }
            Text(resources.getString(R.string.update_scan_module, state.moduleVersion, state.moduleCode))
            Text(
                when (state.phase) {
                    ActivationPhase.QUEUED -> resources.getString(R.string.update_activation_queued)
                    ActivationPhase.SCANNING -> resources.getString(R.string.update_activation_scanning)
                    ActivationPhase.READY -> resources.getString(R.string.update_activation_ready)
                    ActivationPhase.ACTIVE -> resources.getString(R.string.update_activation_active)
                    ActivationPhase.FAILED -> resources.getString(R.string.update_scan_failed)
                },
            )
            // Only a failed phase offers retry; the close button below calls onDismiss, the same
            // callback as a dismiss request from outside.
            if (state.phase == ActivationPhase.FAILED) {
                Button(onClick = onRetry, modifier = Modifier.fillMaxWidth()) {
                    Text(resources.getString(R.string.update_activation_retry))
                }
            }
            Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                Text(resources.getString(R.string.close))
            }
        }
    }
}
