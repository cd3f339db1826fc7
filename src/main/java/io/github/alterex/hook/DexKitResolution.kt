/*
 * Pairs a reflectively resolved Method, null when none was found, with the scan report behind it.
 */
package io.github.alterex.hook

import java.lang.reflect.Method

internal data class DexKitResolution(
    val method: Method?,
    val report: DexKitScanReport
)
