/*
 * Bundles adapter status, blocked-slot count, scan mode and named boolean capability flags.
 */
package io.github.alterex.ui

data class SspDiagnostics(
    val status: SspAdapterStatus,
    val blockedSlots: Long,
    val scanMode: String,
    val capabilities: Map<String, Boolean>
)
