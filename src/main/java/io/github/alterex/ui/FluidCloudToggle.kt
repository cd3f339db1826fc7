/*
 * Adapts toggleFluidCloud into a (Boolean) -> Unit object that holds its view model, context,
 * permission launcher and pending-target state.
 */
package io.github.alterex.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class FluidCloudToggle(
    private val vm: MainViewModel,
    private val context: Context,
    private val notifPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val pendingNotificationTarget: MutableState<String?>
) : ((Boolean) -> Unit) {
    override fun invoke(enabled: Boolean) {
        // Each call passes the new switch value through unchanged.
        toggleFluidCloud(vm, context, notifPermission, pendingNotificationTarget, enabled)
    }
}
