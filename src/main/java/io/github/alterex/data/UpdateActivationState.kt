/*
 * Holds one update activation as an immutable record and round-trips it through JSON for storage.
 * Copies advance its phase, and the JSON form keeps the phase as its enum name.
 */
package io.github.alterex.data

import org.json.JSONObject

data class UpdateActivationState(
    val token: String,
    val moduleCode: Int,
    val moduleVersion: String,
    val phase: ActivationPhase = ActivationPhase.QUEUED,
    val scan: JSONObject? = null,
    val previousPid: Int = 0,
    val activePid: Int = 0,
    val dismissed: Boolean = false,
) {
    /**
     * Counts as running only while QUEUED or SCANNING, so READY, FAILED and later phases are
     * finished.
     */
    val running: Boolean get() = phase in setOf(ActivationPhase.QUEUED, ActivationPhase.SCANNING)

    /**
     * Takes a host report only after a scan has finished, from a new process that loaded this
     * build and set hooks. Example: previousPid 1200, so pid 1200 fails, while pid 1350 with
     * matching moduleCode and hooks 3 passes.
     */
    fun acceptsHost(report: JSONObject): Boolean = phase in setOf(ActivationPhase.READY, ActivationPhase.FAILED) &&
        report.optInt("pid") > 0 && report.optInt("pid") != previousPid &&
        report.optInt("moduleCode") == moduleCode && report.optInt("hooks") > 0

    fun toJson(): JSONObject = JSONObject()
        .put("token", token).put("moduleCode", moduleCode).put("moduleVersion", moduleVersion)
        .put("phase", phase.name).put("scan", scan ?: JSONObject.NULL)
        .put("previousPid", previousPid).put("activePid", activePid)
        .put("dismissed", dismissed)

    companion object {
        // Throws on a missing token, moduleCode, moduleVersion or phase, or an unknown phase name;
        // a stored JSON null scan reads back as null.
        fun fromJson(value: JSONObject): UpdateActivationState = UpdateActivationState(
            token = value.getString("token"), moduleCode = value.getInt("moduleCode"),
            moduleVersion = value.getString("moduleVersion"), phase = ActivationPhase.valueOf(value.getString("phase")),
            scan = value.optJSONObject("scan"), previousPid = value.optInt("previousPid"),
            activePid = value.optInt("activePid"), dismissed = value.optBoolean("dismissed"),
        )
    }
}
