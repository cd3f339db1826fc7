/*
 * Holds MainViewModel actions for settings, cloud rules, the allowlist and history. Each writes
 * through the repository and then calls refresh so the UI state re-reads what was stored. A change
 * of cloudEnabled also queues or cancels the periodic cloud work.
 */
package io.github.alterex.ui

import androidx.lifecycle.viewModelScope
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import io.github.alterex.R
import io.github.alterex.core.RuleParser
import io.github.alterex.data.CloudSync
import io.github.alterex.data.CloudWorker
import io.github.alterex.data.Settings
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val CLOUD_WORK = "alterex-cloud-rules"

fun MainViewModel.saveSettings(value: Settings) {
    // Compared before saving, because afterwards the repository would always return the new value.
    // The work is touched only on a real change.
    val cloudChanged = value.cloudEnabled != repository.settings().cloudEnabled
    repository.saveSettings(value)
    refresh()
    if (cloudChanged) scheduleCloudRules(value.cloudEnabled)
}

/** Keeps the periodic cloud rules sync queued while [on], and cancels it otherwise. */
internal fun MainViewModel.scheduleCloudRules(on: Boolean) {
    val work = WorkManager.getInstance(getApplication())
    if (on) {
        val request = PeriodicWorkRequestBuilder<CloudWorker>(6, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an already queued job and its schedule alone, so enabling again does not
        // restart the six-hour period.
        work.enqueueUniquePeriodicWork(CLOUD_WORK, ExistingPeriodicWorkPolicy.KEEP, request)
    } else {
        work.cancelUniqueWork(CLOUD_WORK)
    }
}

fun MainViewModel.sync() {
    // syncing is set before the coroutine starts, so a second call before it finishes returns
    // here.
    if (state.value.syncing) return
    update { it.copy(syncing = true) }
    viewModelScope.launch {
        // The network sync runs on the IO dispatcher, and its Result becomes a single success or
        // failure message.
        val result = withContext(Dispatchers.IO) { CloudSync.sync(repository) }
        message(
            result.fold(
                { text(R.string.cloud_rules_updated) },
                { text(R.string.sync_failed, it.message) },
            ),
        )
        refresh()
        update { it.copy(syncing = false) }
    }
}

fun MainViewModel.addToAllowlist(handle: String) {
    val settings = repository.settings()
    // Parsed the same way as the allowlist editor, so the saved text is also normalised to one
    // handle per line.
    val handles = settings.allowlist.lines().map(RuleParser::handle).filter { it.isNotEmpty() }
    if (handle in handles) {
        message(text(R.string.already_allowlisted))
        return
    }
    saveSettings(settings.copy(allowlist = (handles + handle).joinToString("\n")))
    message(text(R.string.added_to_allowlist))
}

fun MainViewModel.clearHistory() {
    repository.clearHistory()
    refresh()
    StatusNotifications.refresh(getApplication())
}
