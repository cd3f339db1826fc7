/*
 * Builds the settings tab as cards of switches, pickers and links. Filter switches save a copy of
 * Settings with one field changed through saveSettings. The two notification switches use toggle
 * objects that are given the permission launcher and a shared holder naming the switch that asked.
 * Appearance and about are callbacks from the caller. The log dialog is drawn outside the list so
 * it can cover the page.
 */
package io.github.alterex.ui

import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.unit.dp
import io.github.alterex.R
import io.github.alterex.data.UpdateChannel
import top.yukonga.miuix.kmp.basic.BasicComponent
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.TabRow
import top.yukonga.miuix.kmp.preference.ArrowPreference

/**
 * Stored language codes in the same order as the tabs below (system, English, Chinese), so a tab
 * index and a code convert by position.
 */
private val LANGUAGES = listOf("system", "en", "zh")

@Composable
fun SettingsPage(
    state: UiState,
    vm: MainViewModel,
    padding: PaddingValues,
    onOpenAppearance: () -> Unit,
    onOpenAbout: () -> Unit,
) {
    val context = LocalContext.current
    val activity = LocalActivity.current
    val resources = LocalResources.current
    val settings = state.settings
    // The switch that asked for the notification permission; the grant turns it on.
    val pendingNotificationTarget = rememberSaveable { mutableStateOf<String?>(null) }
    // The grant result is passed on together with the holder, so whatever switch it names at that
    // moment is what the result applies to.
    val notifPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        vm.notificationPermissionResult(pendingNotificationTarget, granted)
    }
    // Rebuilt only when the view model, context or launcher changes, so each switch keeps one
    // handler instance.
    val fluidCloud = remember(vm, context, notifPermission) {
        FluidCloudToggle(vm, context, notifPermission, pendingNotificationTarget)
    }
    val focusNotification = remember(vm, context, notifPermission) {
        FocusNotificationToggle(vm, context, notifPermission, pendingNotificationTarget)
    }
    // Saveable, so an open log dialog stays open after recreation.
    var logDialog by rememberSaveable { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
        contentPadding = padding,
    ) {
        item {
            Card(modifier = Modifier.padding(top = 12.dp).fillMaxWidth()) {
                // Each switch here saves settings with one field flipped, and state.settings comes
                // back changed through the refresh that saveSettings runs.
                SuperSwitch(
                    title = resources.getString(R.string.enable_filtering),
                    summary = resources.getString(R.string.hide_matching_unwanted_content_in_x),
                    checked = settings.enabled,
                    startAction = SettingsIcons.enableFiltering,
                    onCheckedChange = { vm.saveSettings(settings.copy(enabled = it)) },
                )
                SuperSwitch(
                    title = resources.getString(R.string.block_promoted_ads),
                    summary = resources.getString(R.string.remove_promoted_entries_independently_of_rules_and),
                    checked = settings.blockPromoted,
                    startAction = SettingsIcons.blockPromoted,
                    onCheckedChange = { vm.saveSettings(settings.copy(blockPromoted = it)) },
                )
                SuperSwitch(
                    title = resources.getString(R.string.filter_replies_only),
                    summary = resources.getString(R.string.when_off_also_checks_home_and_search),
                    checked = settings.repliesOnly,
                    startAction = SettingsIcons.repliesOnly,
                    onCheckedChange = { vm.saveSettings(settings.copy(repliesOnly = it)) },
                )
                SuperSwitch(
                    title = resources.getString(R.string.also_match_against_author_names),
                    summary = resources.getString(R.string.check_display_names_and_usernames),
                    checked = settings.matchNames,
                    startAction = SettingsIcons.matchNames,
                    onCheckedChange = { vm.saveSettings(settings.copy(matchNames = it)) },
                )
            }
            Card(modifier = Modifier.padding(top = 12.dp).fillMaxWidth()) {
                // Checked state comes from UiState fields, not Settings, and changes go through
                // the toggle objects rather than saveSettings.
                SuperSwitch(
                    title = resources.getString(R.string.native_super_island_fluid_cloud),
                    summary = resources.getString(R.string.uses_the_native_live_notification_api_no),
                    checked = state.fluidCloud,
                    startAction = SettingsIcons.fluidCloud,
                    onCheckedChange = fluidCloud,
                )
                SuperSwitch(
                    title = resources.getString(R.string.focus_notification_conversion),
                    summary = resources.getString(R.string.publish_separate_xiaomi_focus_notifications_requires_hyperisland),
                    checked = state.focusNotification,
                    startAction = SettingsIcons.focusNotification,
                    onCheckedChange = focusNotification,
                )
            }
            Card(modifier = Modifier.padding(top = 12.dp).fillMaxWidth()) {
                SuperSwitch(
                    title = resources.getString(R.string.hide_launcher_icon),
                    summary = resources.getString(R.string.hide_launcher_icon_summary),
                    checked = state.launcherHidden,
                    startAction = SettingsIcons.hideLauncherIcon,
                    onCheckedChange = { vm.setLauncherHidden(it) },
                )
                // indexOf returns -1 for a stored code not in LANGUAGES, which is coerced to 0 so
                // the System tab shows. Picking the selected tab does nothing. Any other tab
                // stores its code and recreates the activity, unless there is no activity.
                BasicComponent(
                    title = resources.getString(R.string.language),
                    summary = resources.getString(R.string.language_summary),
                    startAction = SettingsIcons.language,
                    bottomAction = {
                        TabRow(
                            tabs = listOf(resources.getString(R.string.system), "English", "中文"),
                            selectedTabIndex = LANGUAGES.indexOf(state.language).coerceAtLeast(0),
                            onTabSelected = {
                                if (LANGUAGES[it] != state.language) {
                                    vm.setLanguage(LANGUAGES[it])
                                    // The recreated activity reads the stored language in attachBaseContext.
                                    activity?.recreate()
                                }
                            },
                        )
                    },
                )
                ArrowPreference(
                    title = resources.getString(R.string.appearance),
                    summary = resources.getString(R.string.theme_colors_and_interface_effects),
                    startAction = SettingsIcons.appearance,
                    onClick = onOpenAppearance,
                )
            }
            Card(modifier = Modifier.padding(top = 12.dp).fillMaxWidth()) {
                // Tabs and the selected index both come from UpdateChannel.entries, so tab i is
                // always the entry with ordinal i.
                BasicComponent(
                    title = resources.getString(R.string.update_channel),
                    summary = resources.getString(R.string.which_releases_to_receive),
                    startAction = SettingsIcons.updateChannel,
                    bottomAction = {
                        TabRow(
                            tabs = UpdateChannel.entries.map { resources.getString(it.label) },
                            selectedTabIndex = state.updateChannel.ordinal,
                            onTabSelected = { vm.setUpdateChannel(UpdateChannel.entries[it]) },
                        )
                    },
                )
                ArrowPreference(
                    title = resources.getString(R.string.check_for_updates),
                    startAction = SettingsIcons.checkForUpdates,
                    onClick = { vm.checkForUpdates() },
                )
            }
            // Vertical padding leaves a bottom margin under this last card.
            Card(modifier = Modifier.padding(vertical = 12.dp).fillMaxWidth()) {
                ArrowPreference(
                    title = resources.getString(R.string.log_export),
                    summary = resources.getString(R.string.a_diagnostic_archive_is_created_only_when),
                    startAction = SettingsIcons.logExport,
                    onClick = { logDialog = true },
                )
                ArrowPreference(
                    title = resources.getString(R.string.about),
                    startAction = SettingsIcons.about,
                    onClick = onOpenAbout,
                )
            }
        }
    }
    // Drawn after the list so the dialog sits above it, and its dismiss callback clears logDialog.
    SendLogDialog(show = logDialog, vm = vm) { logDialog = false }
}
