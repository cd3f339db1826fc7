/*
 * Holds one logged history entry and derives from its stored labels which filter tab it falls
 * under, whether its handle may be allowlisted, and whether it fits a search query.
 */
package io.github.alterex.ui

import io.github.alterex.core.RuleParser
import java.util.Locale

data class HistoryRecord(
    val key: String,
    val id: String,
    val handle: String,
    val reason: String,
    val rule: String,
    val category: String,
    val time: Long
) {
    val kind: HistoryFilter
        get() = when {
            category == "视频广告" || reason == "视频广告" -> HistoryFilter.VideoAds
            category == "推广" || reason == "推广广告" -> HistoryFilter.Promoted
            category == "转帖" || reason == "时间线转帖" -> HistoryFilter.Reposts
            else -> HistoryFilter.Rules
        }

    val canAllowlist: Boolean
        get() = kind == HistoryFilter.Rules && handle.isNotBlank()

    val normalizedHandle: String
        get() = RuleParser.handle(handle)

    fun matches(query: String): Boolean {
        val needle = query.trim().lowercase(Locale.ROOT)
        if (needle.isEmpty()) return true
        // The leading @ is dropped only for the handle check: the query "@Ab" matches the handle
        // "xabc", but the rule text is searched for "@ab".
        if (handle.lowercase(Locale.ROOT).contains(needle.removePrefix("@"))) return true
        return rule.lowercase(Locale.ROOT).contains(needle)
    }
}
