/*
 * Builds the rules tab: one text editor shared by the custom rules and the allowlist, file import
 * and export, a test area for sample content, and the cloud sync controls. Editor text, the chosen
 * tab and the test inputs live in saveable state on this screen. Only Save, the cloud switch and
 * the sync row write anything, and they do it through MainViewModel. Save checks the text first,
 * and a failed check only shows a message. Import, export and the test run as coroutines on the
 * main thread, so they can show messages directly.
 */
package io.github.alterex.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.unit.dp
import io.github.alterex.R
import io.github.alterex.core.RuleParser
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.BasicComponent
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.CircularProgressIndicator
import top.yukonga.miuix.kmp.basic.TabRow
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.preference.ArrowPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme.colorScheme

/**
 * Whole-string match of 1 to 15 lowercase letters, digits or underscores. For example, alice_01
 * passes, while bob-x, a 16-character name or an empty string fail.
 */
private val USERNAME = Regex("[a-z0-9_]{1,15}")

@Composable
fun RulesPage(state: UiState, vm: MainViewModel, padding: PaddingValues) {
    val context = LocalContext.current
    val resources = LocalResources.current
    // Import and export report through Toasts, so they resume on the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Export runs after the save picker returns, possibly after more edits. Reading through this
    // holder gives it the latest UiState rather than the one captured when the launcher was
    // registered.
    val stateHolder = rememberUpdatedState(state)
    // "custom" edits the custom rules, "allowlist" the allowlist; importFromUri switches back to "custom".
    val editor = rememberSaveable { mutableStateOf("custom") }
    // Starts as the stored custom rules because the editor opens on that tab. Being saveable,
    // unsaved edits survive recreation.
    val editorText = rememberSaveable { mutableStateOf(state.settings.customRules) }
    val custom = editor.value == "custom"
    // Stored text of the current tab, compared with the editor to decide whether the not-saved
    // hint shows.
    val stored = if (custom) state.settings.customRules else state.settings.allowlist
    // A null uri means the picker was cancelled, so nothing runs.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { importFromUri(context, uri, resources, editor, editorText, vm) }
    }
    // A new ExportCustomRulesAction is built and invoked at once for each chosen file.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        if (uri != null) scope.launch { ExportCustomRulesAction(context, uri, stateHolder, vm, resources)() }
    }
    // The test inputs and the last result are saveable, so a filled-in test survives rotation. An
    // empty result hides the result text.
    val previewText = rememberSaveable { mutableStateOf("") }
    val previewName = rememberSaveable { mutableStateOf("") }
    val previewHandle = rememberSaveable { mutableStateOf("") }
    val previewReply = rememberSaveable { mutableStateOf(false) }
    val previewResult = rememberSaveable { mutableStateOf("") }
    val sync = remember(vm) { SyncAction(vm) }

    // Custom text is saved only when RuleParser.validate returns null; a non-null value is the
    // error shown. Allowlist text is reduced to one handle per line via RuleParser.handle, empty
    // handles are dropped, and every remaining handle must match USERNAME. The editor is then
    // replaced with the normalised text so it equals the stored value and the hint clears.
    // Example: handles alice, empty, bob are stored as alice and bob on two lines.
    fun save() {
        val text = editorText.value
        if (custom) {
            RuleParser.validate(text, resources)?.let {
                vm.message(it)
                return
            }
            vm.saveSettings(state.settings.copy(customRules = text))
        } else {
            val handles = text.lines().map(RuleParser::handle).filter { it.isNotEmpty() }
            if (!handles.all(USERNAME::matches)) {
                vm.message(resources.getString(R.string.enter_one_valid_username_per_line))
                return
            }
            editorText.value = handles.joinToString("\n")
            vm.saveSettings(state.settings.copy(allowlist = editorText.value))
        }
        // Reached only after a save, so this confirmation never follows a rejected edit.
        vm.message(resources.getString(R.string.saved_changes_take_effect_in_x_in))
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
        contentPadding = padding,
    ) {
        item {
            // Choosing a tab, even the current one, reloads the editor from that tab's stored text
            // and discards unsaved edits.
            TabRow(
                tabs = listOf(
                    resources.getString(R.string.custom_rules),
                    resources.getString(R.string.allowlist),
                ),
                selectedTabIndex = if (custom) 0 else 1,
                onTabSelected = {
                    editor.value = if (it == 0) "custom" else "allowlist"
                    editorText.value = if (it == 0) state.settings.customRules else state.settings.allowlist
                },
                modifier = Modifier.padding(top = 12.dp),
            )
            Card(modifier = Modifier.padding(top = 12.dp).fillMaxWidth()) {
                BasicComponent(
                    title = resources.getString(
                        if (custom) R.string.one_keyword_or_regular_expression_i_per
                        else R.string.one_username_per_line_not_a_display,
                    ),
                    summary = if (editorText.value != stored) resources.getString(R.string.not_saved) else null,
                )
                TextField(
                    value = editorText.value,
                    onValueChange = {
                        if (it.length <= RuleParser.MAX_TEXT) {
                            editorText.value = it
                        } else {
                            vm.message(resources.getString(R.string.content_cannot_exceed_64_000_characters))
                        }
                    },
                    modifier = Modifier.padding(horizontal = 12.dp).fillMaxWidth(),
                    label = resources.getString(
                        if (custom) R.string.enter_rules else R.string.accounts_exact_username_matching,
                    ),
                    minLines = 5,
                    maxLines = 12,
                )
                TextButton(
                    text = resources.getString(R.string.save),
                    onClick = ::save,
                    modifier = Modifier.padding(12.dp).fillMaxWidth(),
                )
            }
            Card(modifier = Modifier.padding(top = 12.dp).fillMaxWidth()) {
                // launch can throw when no app handles the request, so the failure becomes a
                // message instead.
                ArrowPreference(
                    title = resources.getString(R.string.import_rules),
                    onClick = {
                        runCatching { importLauncher.launch(arrayOf("text/*")) }
                            .onFailure { vm.message(resources.getString(R.string.unable_to_open_file_picker)) }
                    },
                )
                ArrowPreference(
                    title = resources.getString(R.string.export_rules),
                    onClick = {
                        runCatching { exportLauncher.launch("alterex_rules.txt") }
                            .onFailure { vm.message(resources.getString(R.string.unable_to_open_save_location)) }
                    },
                )
            }
        }

        item {
            Card(modifier = Modifier.padding(top = 12.dp).fillMaxWidth()) {
                BasicComponent(
                    title = resources.getString(R.string.test_rules),
                    summary = resources.getString(R.string.enter_content_to_see_whether_and_why),
                )
                // Each pair binds a test field to its label. Only the text field is multi-line,
                // found by identity with previewText.
                listOf(
                    previewText to R.string.reply_or_tweet_text,
                    previewName to R.string.display_name_optional,
                    previewHandle to R.string.username_optional,
                ).forEach { (field, label) ->
                    TextField(
                        value = field.value,
                        onValueChange = { field.value = it },
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp).fillMaxWidth(),
                        label = resources.getString(label),
                        singleLine = field !== previewText,
                    )
                }
                SuperSwitch(
                    title = resources.getString(R.string.this_is_a_reply),
                    checked = previewReply.value,
                    onCheckedChange = { previewReply.value = it },
                )
                // The check runs in the main-thread scope with the state from this composition and
                // writes its answer into previewResult.
                TextButton(
                    text = resources.getString(R.string.check_for_a_match),
                    onClick = {
                        scope.launch {
                            resolvePreviewResult(
                                resources, state, previewText, previewName, previewHandle, previewReply,
                                context, previewResult,
                            )
                        }
                    },
                    modifier = Modifier.padding(12.dp).fillMaxWidth(),
                )
                if (previewResult.value.isNotEmpty()) {
                    Text(
                        text = previewResult.value,
                        modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                        color = colorScheme.primary,
                    )
                }
            }
        }

        item {
            Card(modifier = Modifier.padding(vertical = 12.dp).fillMaxWidth()) {
                // Toggling goes through saveSettings, which queues or cancels the periodic cloud
                // work whenever this value changes.
                SuperSwitch(
                    title = resources.getString(R.string.use_cloud_rules),
                    summary = resources.getString(R.string.cloud_rules_attempt_to_update_every_6),
                    checked = state.settings.cloudEnabled,
                    onCheckedChange = { vm.saveSettings(state.settings.copy(cloudEnabled = it)) },
                )
                BasicComponent(
                    title = resources.getString(if (state.syncing) R.string.syncing else R.string.sync),
                    summary = if (state.lastSync > 0L) {
                        resources.getString(
                            R.string.last_sync,
                            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(state.lastSync)),
                        )
                    } else {
                        resources.getString(R.string.not_synced_using_bundled_rules)
                    },
                    endActions = { if (state.syncing) CircularProgressIndicator() },
                    onClick = sync,
                    enabled = !state.syncing,
                )
            }
        }
    }
}
