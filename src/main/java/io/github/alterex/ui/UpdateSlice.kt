/*
 * MainViewModel extensions for the update flow. A check fetches the release list off the main
 * thread. A download saves the APK in the cache while reporting progress into UpdateState. Install
 * hands the file to Updater, and dismiss records the version so later checks skip it. The checking
 * and downloading flags stop runs from overlapping, and activation retry or dismiss change the
 * stored activation and then reload through refresh.
 */
package io.github.alterex.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import io.github.alterex.R
import io.github.alterex.data.InstallResult
import io.github.alterex.data.UpdateActivation
import io.github.alterex.data.UpdateActivationStore
import io.github.alterex.data.UpdateChannel
import io.github.alterex.data.UpdateFailure
import io.github.alterex.data.Updater
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun MainViewModel.checkForUpdates() {
    // A check already in flight makes this a no-op. The flag is set synchronously before
    // launching, so a second tap sees it.
    if (state.value.update.checking) return
    val app = getApplication<Application>()
    update { it.copy(update = it.update.copy(checking = true)) }
    viewModelScope.launch {
        // versionName may be null, in which case an empty string is compared.
        val installed = app.packageManager.getPackageInfo(app.packageName, 0).versionName.orEmpty()
        val channel = repository.updateChannel()
        val url = repository.releaseUrl()
        runCatching { withContext(Dispatchers.IO) { Updater.latest(Updater.fetch(url), channel) } }
            .onSuccess { latest ->
                val available = latest?.takeIf {
                    // A release is offered only when the comparison is strictly positive, so equal
                    // versions never qualify. It must also not be the version dismissed with
                    // "Later".
                    Updater.compareVersions(it.version, installed) > 0 && it.version != repository.dismissedUpdate()
                }
                // The same release keeps its download; another one starts over.
                update {
                    // Release equality decides sameness. When equal, only checking is cleared,
                    // keeping the progress and any downloaded file. Otherwise a fresh UpdateState
                    // replaces everything, and its defaults also clear checking.
                    it.copy(
                        update = if (available != null && available == it.update.release) it.update.copy(checking = false)
                        else UpdateState(release = available, installed = installed),
                    )
                }
                message(if (available == null) text(R.string.you_are_up_to_date_for_this) else text(R.string.new_version, available.version))
            }
            .onFailure {
                // A failed check keeps the current offer and only clears checking.
                update { it.copy(update = it.update.copy(checking = false)) }
                message(text(R.string.unable_to_check_for_updates_try_again))
            }
    }
}

fun MainViewModel.downloadUpdate() {
    val release = state.value.update.release ?: return
    // A null release or a running download returns before any state change.
    if (state.value.update.downloading) return
    val dir = File(getApplication<Application>().cacheDir, "updates")
    // A new download clears the previous file and resets progress to 0 before starting.
    update { it.copy(update = it.update.copy(downloading = true, progress = 0f, downloaded = null)) }
    viewModelScope.launch {
        runCatching {
            withContext(Dispatchers.IO) {
                // The progress callback writes each value straight into UpdateState from inside
                // the IO context.
                Updater.download(release, dir) { progress ->
                    update { it.copy(update = it.update.copy(progress = progress)) }
                }
            }
        }.onSuccess { file ->
            update { if (it.update.release == release) it.copy(update = it.update.copy(downloading = false, downloaded = file)) else it }
            // The file is attached only if the offered release is still the one downloaded, so a
            // dismiss or a different release in the meantime is left as it is. The message is
            // posted either way.
            message(text(R.string.update_downloaded_and_ready_to_install))
        }.onFailure { error ->
            update { it.copy(update = it.update.copy(downloading = false)) }
            // UpdateFailure carries its own string resource. Any other exception has its message
            // inserted into the generic download_failed text.
            message(if (error is UpdateFailure) text(error.reason) else text(R.string.download_failed, error.message))
        }
    }
}

fun MainViewModel.installDownloaded(): InstallResult {
    // checkNotNull throws when nothing has been downloaded, and runCatching turns that, like any
    // install error, into a null result and the unable_to_start_installation message.
    val result = runCatching { Updater.install(getApplication(), checkNotNull(state.value.update.downloaded)) }
    message(
        when (result.getOrNull()) {
            InstallResult.PermissionRequired -> text(R.string.allow_this_app_to_install_unknown_apps)
            InstallResult.Started -> text(R.string.system_installation_requested)
            null -> text(R.string.unable_to_start_installation)
        },
    )
    return result.getOrDefault(InstallResult.Started)
}

fun MainViewModel.dismissUpdate() {
    // The version is stored before the state is reset, so the next checkForUpdates filters it out.
    state.value.update.release?.let { repository.setDismissedUpdate(it.version) }
    update { it.copy(update = UpdateState()) }
}

fun MainViewModel.setUpdateChannel(value: UpdateChannel) {
    repository.setUpdateChannel(value)
    update { it.copy(updateChannel = value) }
}

fun MainViewModel.retryActivation() {
    UpdateActivation.retry(getApplication())
    refresh()
}

fun MainViewModel.dismissActivation() {
    val store = UpdateActivationStore(getApplication())
    // The update is keyed by the current record's token, and a missing record changes nothing.
    // refresh then reloads the activation into UiState.
    store.read()?.let { current -> store.update(current.token) { it.copy(dismissed = true) } }
    refresh()
}
