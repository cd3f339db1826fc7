/*
 * Holds the diagnostics of one DexKit scan and converts them to and from an org.json object.
 * toJson writes each property under a key of the same name, and fromJson reads those keys back
 * with fallbacks for absent ones, so a report written by toJson reads back equal.
 */
package io.github.alterex.hook

import org.json.JSONObject

/**
 * cacheChanged has three states, and null stays distinct from false through the JSON round trip.
 */
internal data class DexKitScanReport(
    val hostVersion: String,
    val hostCode: Long,
    val moduleVersion: String,
    val moduleCode: Int,
    val mode: String,
    val success: Int,
    val total: Int = 1,
    val details: String = "",
    val targetDescriptor: String = "",
    val durationMs: Long = 0L,
    val hostFingerprint: String = "",
    val previousTargetDescriptor: String = "",
    val cacheChanged: Boolean? = null
) {
    /**
     * A null cacheChanged is written as JSONObject.NULL because put with a null value would remove
     * the key instead.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("hostVersion", hostVersion)
        .put("hostCode", hostCode)
        .put("moduleVersion", moduleVersion)
        .put("moduleCode", moduleCode)
        .put("mode", mode)
        .put("success", success)
        .put("total", total)
        .put("details", details)
        .put("targetDescriptor", targetDescriptor)
        .put("durationMs", durationMs)
        .put("hostFingerprint", hostFingerprint)
        .put("previousTargetDescriptor", previousTargetDescriptor)
        .put("cacheChanged", cacheChanged ?: JSONObject.NULL)

    companion object {
        // Absent keys give empty strings and zero numbers, except mode, which falls back to
        // "failed", and total, which falls back to 1; isNull treats a missing cacheChanged key the
        // same as JSON null.
        fun fromJson(json: JSONObject): DexKitScanReport = DexKitScanReport(
            hostVersion = json.optString("hostVersion"),
            hostCode = json.optLong("hostCode"),
            moduleVersion = json.optString("moduleVersion"),
            moduleCode = json.optInt("moduleCode"),
            mode = json.optString("mode", "failed"),
            success = json.optInt("success"),
            total = json.optInt("total", 1),
            details = json.optString("details"),
            targetDescriptor = json.optString("targetDescriptor"),
            durationMs = json.optLong("durationMs"),
            hostFingerprint = json.optString("hostFingerprint"),
            previousTargetDescriptor = json.optString("previousTargetDescriptor"),
            cacheChanged = if (json.isNull("cacheChanged")) null else json.optBoolean("cacheChanged")
        )
    }
}
