/*
 * Turns the sspAds and sspScan fields of a diagnostics JSON into a typed SspDiagnostics value,
 * then renders it as up to three rows: adapter status with scan source, per-capability found or
 * missing details, and the blocked slot count for the current process. Parsing lives in a plain
 * function apart from the composable, which only maps enum values and keys to string resources.
 */
package io.github.alterex.ui

import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.github.alterex.R
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.BasicComponent

/**
 * optString gives "" for a missing key, so an absent state resolves to Waiting.
 */
fun sspDiagnostics(diagnostics: JSONObject): SspDiagnostics {
    val state = diagnostics.optString("sspAds")
    val scan = diagnostics.optJSONObject("sspScan")
    val items = scan?.optJSONObject("items")
    // Anything that fits none of these forms falls through to Waiting, for example "active"
    // without a colon, or any unknown state string.
    val status = when {
        state == "scanning" -> SspAdapterStatus.Scanning
        // active and partial carry a suffix after the colon, so these match by prefix only.
        state.startsWith("active:") -> SspAdapterStatus.Active
        state.startsWith("partial:") -> SspAdapterStatus.Partial
        state == "scan_failed" -> SspAdapterStatus.Failed
        else -> SspAdapterStatus.Waiting
    }
    // A missing or negative sspBlocked shows as 0.
    return SspDiagnostics(
        status = status,
        blockedSlots = diagnostics.optLong("sspBlocked").coerceAtLeast(0L),
        scanMode = scan?.optString("mode").orEmpty(),
        capabilities = items?.let {
            // Missing keys read as false, so all three keys are present once items exists. For
            // example, {"gate":true} gives policy=false, gate=true, slots=false.
            listOf("policy", "gate", "slots").associateWith { key -> it.optBoolean(key) }
        }.orEmpty()
    )
}

@Composable
fun SspDiagnosticComponents(resources: Resources, diagnostics: JSONObject) {
    val presentation = sspDiagnostics(diagnostics)
    // This when is used as an expression, so it must cover every SspAdapterStatus; a new status
    // needs a string here.
    val statusText = resources.getString(when (presentation.status) {
        SspAdapterStatus.Waiting -> R.string.ssp_status_waiting
        SspAdapterStatus.Scanning -> R.string.ssp_status_scanning
        SspAdapterStatus.Active -> R.string.ssp_status_active
        SspAdapterStatus.Partial -> R.string.ssp_status_partial
        SspAdapterStatus.Failed -> R.string.ssp_status_failed
    })
    // Only the "cache" and "dexkit" modes append a source label. Any other mode shows the status
    // alone.
    val source = buildString {
        append(statusText)
        when (presentation.scanMode) {
            "cache" -> append(" · ").append(resources.getString(R.string.ssp_source_cache))
            "dexkit" -> append(" · ").append(resources.getString(R.string.ssp_source_dexkit))
        }
    }
    BasicComponent(title = resources.getString(R.string.ssp_video_ad_adapter), summary = source)
    // This row appears only when the scan reported an items object.
    if (presentation.capabilities.isNotEmpty()) {
        // SspDiagnostics compares by value, so the lambda is rebuilt only when the parsed data
        // changes.
        val describe: (Pair<String, Int>) -> CharSequence = remember(resources, presentation) {
            { (key, name) ->
                val found = if (presentation.capabilities[key] == true) R.string.ssp_capability_found else R.string.ssp_capability_missing
                // ssp_capability_state receives two format arguments: the localized capability
                // name, then the found or missing word.
                resources.getString(R.string.ssp_capability_state, resources.getString(name), resources.getString(found))
            }
        }
        // This list fixes the display order as policy, gate, slots. A key absent from capabilities
        // reads as missing, because only an explicit true counts as found.
        val names = listOf("policy" to R.string.ssp_policy_entry, "gate" to R.string.ssp_video_gate, "slots" to R.string.ssp_slot_filter).joinToString(" · ", transform = describe)
        BasicComponent(title = resources.getString(R.string.ssp_adaptation_details), summary = names)
    }
    // blockedSlots is already clamped, so this row always appears and shows 0 when sspBlocked is
    // absent.
    BasicComponent(title = resources.getString(R.string.ssp_current_process), summary = resources.getString(R.string.ssp_blocked_slots, presentation.blockedSlots))
}
