package io.github.alterex.ui

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import androidx.compose.runtime.MutableState
import io.github.alterex.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the text behind [uri] on the IO dispatcher into the editor and switches it to the custom entry; failures are reported through [vm]. */
suspend fun importFromUri(
    context: Context,
    uri: Uri,
    resources: Resources,
    editor: MutableState<String>,
    editorText: MutableState<String>,
    vm: MainViewModel
) {
    // Any exception from the read or the assignments is caught here and reported as a message
    // instead of propagating.
    runCatching {
        val text: String = withContext(Dispatchers.IO) {
            ReadRulesText(context, uri, resources)()
        }
        // Runs only after the read succeeds, so a failed import leaves both editor states
        // unchanged.
        editor.value = "custom"
        editorText.value = text
    }.onFailure { e ->
        vm.message(resources.getString(R.string.import_failed, e.message))
    }
}
