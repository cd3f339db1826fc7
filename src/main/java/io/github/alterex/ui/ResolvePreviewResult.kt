package io.github.alterex.ui

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.MutableState
import io.github.alterex.R
import io.github.alterex.core.Tweet
import io.github.alterex.i18n.LocalizedText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Show the outcome of feeding the typed text, name, handle and reply flag through the rules engine.
 *
 * The match runs on [Dispatchers.Default], off the main thread.
 */
internal suspend fun resolvePreviewResult(
    resources: Resources,
    uiState: UiState,
    text: MutableState<String>,
    name: MutableState<String>,
    handle: MutableState<String>,
    reply: MutableState<Boolean>,
    context: Context,
    result: MutableState<String>,
) {
    val hit = withContext(Dispatchers.Default) {
        // The typed fields are read once, when matching starts; later edits need another call
        // to refresh the result.
        uiState.engine.match(
            Tweet(
                rowId = "preview",
                text = text.value,
                displayName = name.value,
                handle = handle.value,
                isReply = reply.value,
            ),
        )
    }
    // A null hit means no rule matched. Otherwise the message shows the localized reason and
    // the rule that matched.
    result.value = if (hit != null) {
        resources.getString(R.string.will_be_filtered_n, LocalizedText.resolve(context, hit.reason), hit.rule)
    } else {
        resources.getString(R.string.will_be_kept_considering_the_main_switch)
    }
}
