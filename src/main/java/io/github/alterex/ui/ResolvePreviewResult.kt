package io.github.alterex.ui

import androidx.compose.runtime.MutableState
import io.github.alterex.R
import io.github.alterex.core.Tweet

/**
 * Show the outcome of feeding the typed text, name, handle and reply flag through the rules engine.
 *
 * The match runs on [kotlinx.coroutines.Dispatchers.Default], off the main thread.
 */
internal suspend fun resolvePreviewResult(
    resources: android.content.res.Resources,
    uiState: UiState,
    textDelegate: MutableState<String>,
    nameDelegate: MutableState<String>,
    handleDelegate: MutableState<String>,
    replyDelegate: MutableState<Boolean>,
    context: android.content.Context,
    resultDelegate: MutableState<String>,
){ val hit = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
            // The typed fields are read once, when matching starts; later edits need another call
            // to refresh the result.
            uiState.engine.match(
                Tweet(
                    rowId      = "preview",
                    text       = textDelegate.value,
                    displayName = nameDelegate.value,
                    handle     = handleDelegate.value,
                    isReply    = replyDelegate.value,
                ),
            )
        }
        // A null hit means no rule matched. Otherwise the message shows the localized reason and
        // the rule that matched.
        resultDelegate.value = if (hit != null) {
            resources.getString(R.string.will_be_filtered_n,
                io.github.alterex.i18n.LocalizedText.resolve(context, hit.reason), hit.rule)
        } else {
            resources.getString(R.string.will_be_kept_considering_the_main_switch)
        } }
