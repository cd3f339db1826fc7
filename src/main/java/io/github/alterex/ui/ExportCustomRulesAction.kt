/*
 * Writes the current custom rules text from UI state to a user-chosen document as UTF-8 on the IO
 * dispatcher. It then reports success or the error text through the view model's message.
 */
package io.github.alterex.ui

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import androidx.compose.runtime.State
import io.github.alterex.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ExportCustomRulesAction(
    private val context: Context,
    private val uri: Uri,
    private val state: State<UiState>,
    private val vm: MainViewModel,
    private val resources: Resources,
) {
    suspend operator fun invoke() {
        runCatching {
            withContext(Dispatchers.IO) {
                // Mode "wt" truncates existing content, so a shorter export leaves no stale tail.
                // A null stream fails the !! and is reported by onFailure.
                val out = context.contentResolver.openOutputStream(uri, "wt")!!
                out.bufferedWriter(Charsets.UTF_8).use { it.write(state.value.settings.customRules) }
            }
        }.onSuccess {
            vm.message(resources.getString(R.string.custom_rules_exported))
        }.onFailure { e ->
            vm.message(resources.getString(R.string.export_failed, e.message))
        }
    }
}
