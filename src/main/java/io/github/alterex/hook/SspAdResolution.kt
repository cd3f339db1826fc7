/*
 * Holds the resolved targets, which are null when the scan failed, together with the report.
 */
package io.github.alterex.hook

import org.json.JSONObject

internal data class SspAdResolution(val targets: SspAdTargets?, val report: JSONObject)
