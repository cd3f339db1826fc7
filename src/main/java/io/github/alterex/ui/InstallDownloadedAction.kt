/*
 * Wraps the view model's installDownloaded call as a plain callback.
 */
package io.github.alterex.ui

internal class InstallDownloadedAction(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() {
        vm.installDownloaded()
    }
}
