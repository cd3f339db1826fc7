/*
 * Holds the app-wide UiState in a MutableStateFlow and exposes it read-only as state. On
 * construction it loads every stored value into the state before running the startup tasks. Each
 * setter writes to Repository first and then copies the same value into the state, so the UI
 * matches what was stored.
 */
package io.github.alterex.ui

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import io.github.alterex.data.BridgeVisibility
import io.github.alterex.data.LauncherIcon
import io.github.alterex.data.Repository
import io.github.alterex.data.UpdateActivation
import io.github.alterex.data.UpdateActivationStore
import io.github.alterex.i18n.AppLanguage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** A string of [id] in the app's language, for the slice files' messages. */
internal fun MainViewModel.text(id: Int, vararg args: Any?): String =
    AppLanguage.context(getApplication()).getString(id, *args)

/**
 * Holds the app's [UiState]; the slice files add the page actions as extensions.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    val repository = Repository(application)
    private val mutableState = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = mutableState.asStateFlow()

    init {
        // Runs first so the state is filled before the other startup steps; the cloud schedule
        // reads cloudEnabled straight from the repository.
        refresh()
        UpdateActivation.recoverQueued(application)
        BridgeVisibility.grant(application)
        refreshScopes()
        scheduleCloudRules(repository.settings().cloudEnabled)
    }

    // Uses the flow's atomic update, which may call change more than once under contention, so
    // change must only derive a new state from its argument.
    fun update(change: (UiState) -> UiState) = mutableState.update(change)

    fun refresh() {
        val app = getApplication<Application>()
        val events = repository.history()
        // History arrives as a JSON array, and each of its objects is collected into a list before
        // historyRecords builds the records.
        update {
            it.copy(
                settings = repository.settings(),
                engine = repository.engine(),
                colorMode = repository.colorMode(),
                appearance = repository.appearance(),
                language = repository.language(),
                updateChannel = repository.updateChannel(),
                fluidCloud = repository.fluidCloud(),
                focusNotification = repository.focusNotification(),
                launcherHidden = LauncherIcon.isHidden(app),
                lastSync = repository.lastSync(),
                history = historyRecords(List(events.length()) { events.getJSONObject(it) }),
                blockedTotal = repository.blockedTotal(),
                diagnostics = repository.diagnostics(),
                activation = UpdateActivationStore(app).read(),
            )
        }
    }

    fun message(text: String) {
        Toast.makeText(getApplication(), text, Toast.LENGTH_SHORT).show()
    }

    fun setColorMode(mode: Int) {
        repository.setColorMode(mode)
        update { it.copy(colorMode = mode) }
    }

    fun setAppearance(value: AppearanceSettings) {
        repository.setAppearance(value)
        update { it.copy(appearance = value) }
    }
}
