/*
 * Two-value outcome type, Started or PermissionRequired, carrying no further data.
 */
package io.github.alterex.data

enum class InstallResult {
    Started,
    PermissionRequired,
}
