/*
 * Renders the block history as a searchable list, filtered by tab and grouped by day, with one
 * expandable detail panel per record and a confirmed action to clear the history. The tab filter,
 * search text, expanded record and clear-dialog flag live in rememberSaveable values, so they
 * survive configuration changes, while the records come from UiState.history. Each recomposition
 * filters the records with those values, then historyDays splits the result into day groups that
 * become LazyColumn items. Allowlisting and clearing call MainViewModel, and the state change that
 * follows recomposes the page.
 */
package io.github.alterex.ui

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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.unit.dp
import io.github.alterex.R
import io.github.alterex.i18n.LocalizedText
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import top.yukonga.miuix.kmp.basic.BasicComponent
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.TabRow
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.overlay.OverlayDialog
import top.yukonga.miuix.kmp.theme.MiuixTheme.colorScheme

@Composable
fun HistoryPage(state: UiState, vm: MainViewModel, padding: PaddingValues) {
    val context = LocalContext.current
    val resources = LocalResources.current
    // Taken once per composition and used both for the day grouping and for formatting times, so
    // group dates and the times shown in them agree.
    val zone = ZoneId.systemDefault()
    // Saved across configuration changes; its ordinal also serves as the selected tab index.
    var filter by rememberSaveable { mutableStateOf(HistoryFilter.All) }
    var query by rememberSaveable { mutableStateOf("") }
    // Holds the key of at most one open record, so opening another record replaces it and only one
    // detail panel shows at a time.
    var expanded by rememberSaveable { mutableStateOf<String?>(null) }
    var showClear by rememberSaveable { mutableStateOf(false) }
    // A record stays only when both conditions hold: the All tab is chosen or the record's kind
    // equals the tab, and the record matches the query. The list is rebuilt on every
    // recomposition, not cached.
    val records = state.history.filter { (filter == HistoryFilter.All || it.kind == filter) && it.matches(query) }
    // Compared with each group's date to pick the Today and Yesterday headings.
    val today = LocalDate.now(zone)

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
        contentPadding = padding,
    ) {
        // Checks the unfiltered history, so with no records at all the search field and tabs are
        // hidden, while the clear card at the end is still shown.
        if (state.history.isEmpty()) {
            item {
                Card(modifier = Modifier.padding(top = 12.dp).fillMaxWidth()) {
                    BasicComponent(
                        title = resources.getString(R.string.no_block_history_yet),
                        summary = resources.getString(R.string.start_browsing_to_automatically_hide_unwanted_content),
                    )
                }
            }
        } else {
            item {
                TextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.padding(top = 12.dp).fillMaxWidth(),
                    label = resources.getString(R.string.history_search),
                    singleLine = true,
                )
                // The tab order must stay in step with the declaration order of HistoryFilter,
                // because the selected index is the filter's ordinal and a tap maps the index back
                // through entries.
                TabRow(
                    tabs = listOf(
                        resources.getString(R.string.history_filter_all),
                        resources.getString(R.string.history_filter_rules),
                        resources.getString(R.string.category_promoted),
                        resources.getString(R.string.category_video_ads),
                        resources.getString(R.string.category_reposts),
                    ),
                    selectedTabIndex = filter.ordinal,
                    onTabSelected = { filter = HistoryFilter.entries[it] },
                    modifier = Modifier.padding(top = 12.dp),
                )
                // Passes the filtered count and then the total, for example 3 and 12 when a query
                // narrows twelve records to three.
                Text(
                    text = resources.getString(R.string.history_showing, records.size, state.history.size),
                    modifier = Modifier.padding(start = 12.dp, top = 12.dp),
                    color = colorScheme.onSurfaceVariantSummary,
                )
            }
            // Reached only when history exists but nothing passes the filters; the reset button
            // restores the All tab and an empty query, lifting both conditions this page sets.
            if (records.isEmpty()) {
                item {
                    Card(modifier = Modifier.padding(top = 12.dp).fillMaxWidth()) {
                        BasicComponent(
                            title = resources.getString(R.string.history_no_matches),
                            summary = resources.getString(R.string.history_no_matches_summary),
                        )
                        TextButton(
                            text = resources.getString(R.string.history_reset_filters),
                            onClick = {
                                filter = HistoryFilter.All
                                query = ""
                            },
                            modifier = Modifier.padding(12.dp).fillMaxWidth(),
                        )
                    }
                }
            }
            // Each group's day becomes the item key, and null days are keyed as unknown, so each
            // day must appear in only one group because LazyColumn keys must be unique.
            historyDays(records, zone).forEach { (day, dayRecords) ->
                item(key = day?.toString() ?: "unknown") {
                    Text(
                        text = when (day) {
                            null -> resources.getString(R.string.history_unknown_time)
                            today -> resources.getString(R.string.history_today)
                            today.minusDays(1) -> resources.getString(R.string.history_yesterday)
                            else -> day.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
                        },
                        modifier = Modifier.padding(start = 12.dp, top = 16.dp, bottom = 4.dp),
                        color = colorScheme.onSurfaceVariantSummary,
                    )
                    Card(modifier = Modifier.fillMaxWidth()) {
                        dayRecords.forEach { record ->
                            val open = expanded == record.key
                            // Promoted, video-ad and repost records are titled by category; every
                            // other kind shows the handle with a leading @, or an unknown-author
                            // label when the handle is blank. The summary joins the resolved
                            // reason and the short local time with a middle dot. It drops a blank
                            // reason and a time that is zero or negative, so a record with neither
                            // has an empty summary. Tapping toggles this record's key in expanded.
                            BasicComponent(
                                title = when (record.kind) {
                                    HistoryFilter.Promoted -> resources.getString(R.string.history_promoted_hidden)
                                    HistoryFilter.VideoAds -> resources.getString(R.string.history_video_ad_hidden)
                                    HistoryFilter.Reposts -> resources.getString(R.string.history_repost_hidden)
                                    else -> if (record.handle.isBlank()) {
                                        resources.getString(R.string.history_unknown_author)
                                    } else {
                                        "@${record.handle}"
                                    }
                                },
                                summary = listOfNotNull(
                                    LocalizedText.resolve(context, record.reason).takeIf { it.isNotBlank() },
                                    record.time.takeIf { it > 0L }?.let {
                                        // Epoch milliseconds are converted in the same zone that
                                        // the grouping uses.
                                        Instant.ofEpochMilli(it).atZone(zone)
                                            .format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT))
                                    },
                                ).joinToString(" · "),
                                endActions = {
                                    Text(
                                        text = resources.getString(
                                            if (open) R.string.history_hide_details else R.string.history_show_details,
                                        ),
                                        color = colorScheme.onSurfaceVariantActions,
                                    )
                                },
                                onClick = { expanded = if (open) null else record.key },
                            )
                            // Details appear only under the record whose key is in expanded.
                            if (open) {
                                // A video-ad record labels its id as an ad slot id; every other
                                // kind labels it as a post id.
                                BasicComponent(
                                    title = resources.getString(
                                        if (record.kind == HistoryFilter.VideoAds) R.string.history_ad_slot_id
                                        else R.string.history_post_id,
                                    ),
                                    summary = record.id,
                                )
                                // An explicit rule wins. When it is blank, the three categories
                                // fall back to their policy text, and any other kind gets an empty
                                // string, so the matched-rule row below is skipped.
                                val rule = record.rule.ifBlank {
                                    when (record.kind) {
                                        HistoryFilter.Promoted -> resources.getString(R.string.history_promoted_policy)
                                        HistoryFilter.VideoAds -> resources.getString(R.string.history_video_ad_policy)
                                        HistoryFilter.Reposts -> resources.getString(R.string.history_repost_policy)
                                        else -> ""
                                    }
                                }
                                if (rule.isNotBlank()) {
                                    BasicComponent(
                                        title = resources.getString(R.string.history_matched_rule),
                                        summary = rule,
                                    )
                                }
                                // Only records flagged canAllowlist get the button, and it passes
                                // normalizedHandle rather than the displayed handle to the view
                                // model.
                                if (record.canAllowlist) {
                                    TextButton(
                                        text = resources.getString(R.string.add_to_allowlist),
                                        onClick = { vm.addToAllowlist(record.normalizedHandle) },
                                        modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 12.dp).fillMaxWidth(),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // Placed outside the empty and non-empty branches so clearing is always reachable; the
        // dialog is composed in this item and shows only while showClear is true.
        item {
            Card(modifier = Modifier.padding(vertical = 12.dp).fillMaxWidth()) {
                BasicComponent(
                    title = resources.getString(R.string.clear_local_history),
                    summary = resources.getString(R.string.also_resets_the_cumulative_block_count_rules),
                    onClick = { showClear = true },
                )
            }
            OverlayDialog(
                show = showClear,
                title = resources.getString(R.string.clear_local_history),
                summary = resources.getString(R.string.also_resets_the_cumulative_block_count_rules),
                onDismissRequest = { showClear = false },
                content = {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        TextButton(
                            text = resources.getString(R.string.cancel),
                            onClick = { showClear = false },
                            modifier = Modifier.weight(1f),
                        )
                        // Clears through the view model and then closes the dialog; Cancel and
                        // dismissing only close it.
                        TextButton(
                            text = resources.getString(R.string.clear),
                            onClick = {
                                vm.clearHistory()
                                showClear = false
                            },
                            modifier = Modifier.weight(1f),
                        )
                    }
                },
            )
        }
    }
}
