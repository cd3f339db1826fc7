/*
 * Builds the overview tab as one scrolling column: an update notice, a scope prompt card only
 * while UiState carries a ScopePrompt, then a status card and a diagnostics card. Everything shown
 * is read from the UiState passed in, and every action goes to MainViewModel or to action objects
 * built from it. The only state the page keeps is whether the scope dialog is open. The prompt's
 * confirm button depends on prompt.serviceConnected: it either requests scopes through
 * RequestScopesAction or opens the manager app so scopes can be picked by hand.
 */
package io.github.alterex.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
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
import top.yukonga.miuix.kmp.basic.BasicComponent
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.overlay.OverlayDialog

@Composable
fun OverviewPage(state: UiState, vm: MainViewModel, padding: PaddingValues) {
    val resources = LocalResources.current
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
        contentPadding = padding,
    ) {
        item { UpdateNotice(state, vm) }
        // The prompt item exists only while state.scopePrompt is non-null, so the card and its
        // dialog leave the composition together once it turns null.
        state.scopePrompt?.let { prompt -> item { ScopePromptCard(prompt, vm) } }
        item {
            val diagnostics = state.diagnostics
            // Only a hook report carries the pid of the X process that sent it.
            val pid = diagnostics.optInt("pid")
            Card(modifier = Modifier.padding(top = 12.dp).fillMaxWidth()) {
                BasicComponent(
                    title = resources.getString(R.string.local_filtering),
                    summary = resources.getString(
                        if (state.settings.enabled) R.string.filtering_active else R.string.filtering_paused,
                    ),
                )
                // Any pid above zero counts as a loaded module, so a diagnostics object without a
                // usable pid shows the waiting text.
                BasicComponent(
                    title = resources.getString(R.string.x_connection),
                    summary = if (pid > 0) {
                        // Example: pid 4321 gives the loaded text, a middle dot, then the
                        // last-report text formatted with 4321.
                        resources.getString(R.string.module_loaded) + " · " + resources.getString(R.string.last_report_pid, pid)
                    } else {
                        resources.getString(R.string.waiting_for_x)
                    },
                )
                BasicComponent(
                    title = resources.getString(R.string.blocked_total),
                    summary = state.blockedTotal.toString(),
                )
            }
            // Vertical rather than top-only padding also leaves space below this last card.
            Card(modifier = Modifier.padding(vertical = 12.dp).fillMaxWidth()) {
                SspDiagnosticComponents(resources, diagnostics)
            }
        }
    }
}

/** A card while scopes are missing, and a dialog over the page until it is closed once. */
@Composable
private fun ScopePromptCard(prompt: ScopePrompt, vm: MainViewModel) {
    val resources = LocalResources.current
    val context = LocalContext.current
    // It is saveable and starts at true, so the dialog opens when the prompt first appears and
    // stays closed across recreation once dismissed. Tapping the card title sets it back to true.
    var dialog by rememberSaveable { mutableStateOf(true) }
    // Keyed on the view model, so each action is built once and the buttons get the same instance
    // on every recomposition.
    val request = remember(vm) { RequestScopesAction(vm) }
    val dismiss = remember(vm) { DismissScopePrompt(vm) }
    val dismissFromDialog = remember(vm) { DismissScopePromptFromDialog(vm) }
    // When connected, each missing scope goes on its own line, followed by an after-authorization
    // note. Otherwise the summary is two lines of manual steps.
    val summary = if (prompt.serviceConnected) {
        prompt.missing.joinToString("\n") + "\n" + resources.getString(R.string.after_authorization_lsposed_may_ask_you_to)
    } else {
        resources.getString(R.string.lsposed_service_is_unavailable_select_scopes_manually) + "\n" +
            resources.getString(R.string.open_lsposed_modules_alterex_select_the_required)
    }
    // Both branches are no-argument functions, so the card and the dialog call confirm the same
    // way.
    val confirm = if (prompt.serviceConnected) request else { { openLsposed(context, vm) } }
    val confirmText = resources.getString(if (prompt.serviceConnected) R.string.authorize else R.string.open_lsposed)

    Card(modifier = Modifier.padding(top = 12.dp).fillMaxWidth()) {
        BasicComponent(
            title = resources.getString(R.string.scopes_required),
            summary = summary,
            onClick = { dialog = true },
        )
        Row(modifier = Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(text = resources.getString(R.string.not_now), onClick = dismiss, modifier = Modifier.weight(1f))
            TextButton(text = confirmText, onClick = confirm, modifier = Modifier.weight(1f))
        }
    }
    OverlayDialog(
        show = dialog,
        title = resources.getString(R.string.scopes_required),
        summary = summary,
        onDismissRequest = { dialog = false },
    ) {
        // Confirming from the dialog clears the local flag before running confirm, so the dialog
        // closes even if the prompt stays.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            TextButton(text = resources.getString(R.string.not_now), onClick = dismissFromDialog, modifier = Modifier.weight(1f))
            TextButton(
                text = confirmText,
                onClick = {
                    dialog = false
                    confirm()
                },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Uses the package's launch intent when it has one, and otherwise an implicit MAIN intent with the
 * manager's launch category. NEW_TASK lets the start work from a non-Activity context, and any
 * failure, such as no matching activity, becomes a message instead of a crash.
 */
private fun openLsposed(context: Context, vm: MainViewModel) {
    val intent = context.packageManager.getLaunchIntentForPackage("org.lsposed.manager")
        ?: Intent(Intent.ACTION_MAIN).addCategory("org.lsposed.manager.LAUNCH_MANAGER")
    runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        .onFailure { vm.message(context.getString(R.string.unable_to_open_lsposed)) }
}
