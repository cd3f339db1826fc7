/*
 * Extension functions on MainViewModel that back the settings page. Each setter writes the
 * repository first and then copies the same value into the UI state. The scope prompt depends on
 * one process-wide XposedService that a listener captures, and the prompt is recomputed both
 * before and after that service connects. On API 33+ the two notification switches pass through a
 * permission step, where a pending target string carries the request across the launcher callback
 * into notificationPermissionResult. The log archive is written on the IO dispatcher into the
 * cache directory.
 */
package io.github.alterex.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import io.github.alterex.R
import io.github.alterex.data.LauncherIcon
import io.github.alterex.data.UpdateActivationStore
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tags stored in the pending-target state while the permission dialog is open.
 * notificationPermissionResult compares the stored value against them to decide which switch to
 * turn on.
 */
internal const val FLUID_CLOUD_TARGET = "fluid_cloud"
internal const val FOCUS_NOTIFICATION_TARGET = "focus_notification"

@Volatile
private var scopeService: XposedService? = null

/**
 * Shows the prompt at once from what is already known. It registers a listener only while no
 * service is held, and that listener stores the service and recomputes, so the prompt updates when
 * the binding arrives. Each call made while the service is still null registers another listener.
 */
fun MainViewModel.refreshScopes() {
    showMissingScopes()
    if (scopeService == null) {
        XposedServiceHelper.registerListener { service ->
            scopeService = service
            showMissingScopes()
        }
    }
}

private fun MainViewModel.showMissingScopes() {
    val service = scopeService
    val granted = service?.getScope().orEmpty()
    // Missing scopes are the entries of the xposed_scope array that are not in the granted list.
    // For example, an array [a, b] with granted [a] gives [b]. With no service the granted list is
    // empty, so every entry counts as missing.
    val missing = getApplication<Application>().resources.getStringArray(R.array.xposed_scope).filterNot(granted::contains)
    // An empty missing list clears the prompt. The second ScopePrompt argument records whether a
    // service was bound when the list was computed.
    update { it.copy(scopePrompt = if (missing.isEmpty()) null else ScopePrompt(missing, service != null)) }
}

fun MainViewModel.requestScopes() {
    val service = scopeService
    // Requests exactly the scopes listed in the current prompt; with no prompt the list is empty.
    val missing = state.value.scopePrompt?.missing.orEmpty()
    if (service == null) {
        message(text(R.string.lsposed_service_is_unavailable_select_scopes_manually))
        return
    }
    message(text(R.string.requesting_scopes_handle_the_lsposed_request_in))
    // A throwing requestScope only posts request_failed. The success callback re-reads the granted
    // scopes, so the prompt clears or shrinks.
    runCatching {
        service.requestScope(missing) {
            message(text(R.string.scopes_authorized_restart_related_processes_as_instructed))
            showMissingScopes()
        }
    }.onFailure { message(text(R.string.request_failed)) }
}

fun MainViewModel.dismissScopePrompt() = update { it.copy(scopePrompt = null) }

fun MainViewModel.setLanguage(tag: String) {
    repository.setLanguage(tag)
    update { it.copy(language = tag) }
}

fun MainViewModel.setLauncherHidden(hidden: Boolean) {
    val app = getApplication<Application>()
    // The switch state is read back from LauncherIcon rather than taken from hidden, so after a
    // failed change the switch shows the icon's real state.
    runCatching { LauncherIcon.setHidden(app, hidden) }
        .onFailure { message(text(R.string.unable_to_change_launcher_icon)) }
    update { it.copy(launcherHidden = LauncherIcon.isHidden(app)) }
}

fun MainViewModel.setFluidCloud(on: Boolean) {
    // The flag is stored before updateLive runs, because updateLive reads it back from a fresh
    // Repository to decide whether to post or cancel.
    repository.setFluidCloud(on)
    update { it.copy(fluidCloud = on) }
    runCatching { StatusNotifications.updateLive(getApplication()) }
        .onFailure { message(text(R.string.unable_to_update_live_status_notification)) }
}

fun MainViewModel.setFocusNotification(on: Boolean) {
    // The same ordering as setFluidCloud applies: store the flag first, since updateFocus reads it
    // back from the repository.
    repository.setFocusNotification(on)
    update { it.copy(focusNotification = on) }
    runCatching { StatusNotifications.updateFocus(getApplication()) }
        .onFailure { message(text(R.string.unable_to_update_focus_notification)) }
}

/** Zips the last hook report, the activation state and, where logcat answers, this process's log. */
suspend fun MainViewModel.createLogArchive(): File = withContext(Dispatchers.IO) {
    val app = getApplication<Application>()
    // The file name is fixed, so each call overwrites the previous archive.
    val file = File(app.cacheDir, "logs/alterex-logs.zip")
    file.parentFile?.mkdirs()
    // Dumps the current logcat buffer filtered to this PID, with stderr merged in. Any failure
    // yields null, and the logcat entry is then left out of the zip.
    val log = runCatching {
        ProcessBuilder("logcat", "-d", "--pid=${Process.myPid()}").redirectErrorStream(true).start()
            .inputStream.use { it.readBytes() }
    }.getOrNull()
    ZipOutputStream(file.outputStream()).use { zip ->
        fun entry(name: String, bytes: ByteArray) {
            zip.putNextEntry(ZipEntry(name))
            zip.write(bytes)
            zip.closeEntry()
        }
        // Diagnostics are pretty-printed with an indent of 2.
        entry("diagnostics.json", repository.diagnostics().toString(2).toByteArray())
        // The token field is removed before writing. With no stored activation, the entry holds
        // the literal text null.
        val activation = UpdateActivationStore(app).read()?.toJson()?.apply { remove("token") }
        entry("activation.json", (activation?.toString(2) ?: "null").toByteArray())
        log?.let { entry("logcat.txt", it) }
    }
    file
}

fun toggleFluidCloud(
    vm: MainViewModel,
    context: Context,
    notifPermission: ManagedActivityResultLauncher<String, Boolean>,
    pendingNotificationTarget: MutableState<String?>,
    enabled: Boolean,
) {
    // askNotificationPermission returns true when it has launched the dialog. In that case the
    // switch is set later by notificationPermissionResult instead of here.
    if (!askNotificationPermission(context, notifPermission, pendingNotificationTarget, enabled, FLUID_CLOUD_TARGET)) {
        vm.setFluidCloud(enabled)
    }
}

fun toggleFocusNotification(
    vm: MainViewModel,
    context: Context,
    notifPermission: ManagedActivityResultLauncher<String, Boolean>,
    pendingNotificationTarget: MutableState<String?>,
    enabled: Boolean,
) {
    if (!askNotificationPermission(context, notifPermission, pendingNotificationTarget, enabled, FOCUS_NOTIFICATION_TARGET)) {
        vm.setFocusNotification(enabled)
    }
}

/** Turning on without the permission (API 33+) asks for it first; the grant turns the pending target on. */
private fun askNotificationPermission(
    context: Context,
    notifPermission: ManagedActivityResultLauncher<String, Boolean>,
    pendingNotificationTarget: MutableState<String?>,
    enabled: Boolean,
    target: String,
): Boolean {
    // Turning a switch off, running below Tiramisu, or already holding the grant all skip the
    // dialog and let the caller apply the change directly.
    if (!enabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    ) return false
    // Set before launching, so the result callback can find it.
    pendingNotificationTarget.value = target
    notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    return true
}

/** The permission launcher's answer: a grant turns on what was asked for. */
internal fun MainViewModel.notificationPermissionResult(pendingNotificationTarget: MutableState<String?>, granted: Boolean) {
    val target = pendingNotificationTarget.value
    // Cleared before dispatch, so a later result without a fresh request turns nothing on. A grant
    // with a null or unknown target does nothing.
    pendingNotificationTarget.value = null
    when {
        !granted -> message(text(R.string.notification_permission_is_required_to_show_live))
        target == FLUID_CLOUD_TARGET -> setFluidCloud(true)
        target == FOCUS_NOTIFICATION_TARGET -> setFocusNotification(true)
    }
}
