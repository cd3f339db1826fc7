/*
 * Wraps vm.sync as a no-argument callback object for UI handlers.
 */
package io.github.alterex.ui

internal class SyncAction(private val vm: MainViewModel) : (() -> Unit) {
    override fun invoke() {
        vm.sync()
    }
}
