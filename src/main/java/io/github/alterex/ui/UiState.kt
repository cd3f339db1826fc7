package io.github.alterex.ui

import io.github.alterex.core.RuleEngine
import io.github.alterex.data.Settings
import io.github.alterex.data.UpdateActivationState
import io.github.alterex.data.UpdateChannel
import org.json.JSONObject

/**
 * Everything the pages show; the repository-backed fields are reloaded by [MainViewModel.refresh].
 */
data class UiState(
    val settings: Settings = Settings(),
    val engine: RuleEngine = RuleEngine(),
    val colorMode: Int = 0,
    val appearance: AppearanceSettings = AppearanceSettings(),
    val language: String = "system",
    val updateChannel: UpdateChannel = UpdateChannel.STABLE,
    val fluidCloud: Boolean = false,
    val focusNotification: Boolean = false,
    val launcherHidden: Boolean = false,
    val lastSync: Long = 0L,
    val syncing: Boolean = false,
    val history: List<HistoryRecord> = emptyList(),
    val blockedTotal: Long = 0L,
    val diagnostics: JSONObject = JSONObject(),
    val update: UpdateState = UpdateState(),
    val activation: UpdateActivationState? = null,
    val scopePrompt: ScopePrompt? = null,
)
