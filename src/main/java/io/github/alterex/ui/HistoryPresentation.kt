package io.github.alterex.ui

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

/**
 * Keys are numbered before sorting, in input order: two events with id a and time 5 get a:5:0 and
 * a:5:1.
 */
internal fun historyRecords(events: List<JSONObject>): List<HistoryRecord> {
    // Counts repeats of the same id/time pair so every record gets a distinct key
    val seen = mutableMapOf<String, Int>()
    return events.map { event ->
        val tweetId = event.optString("id")
        val time = event.optLong("time")
        val baseKey = "$tweetId:$time"
        val index = seen.getOrDefault(baseKey, 0)
        seen[baseKey] = index + 1
        // Only one leading @ is removed, after trimming whitespace.
        HistoryRecord(
            key = "$baseKey:$index",
            id = tweetId,
            handle = event.optString("handle").trim().removePrefix("@"),
            reason = event.optString("reason"),
            rule = event.optString("rule"),
            category = event.optString("category"),
            time = time,
        )
    }.sortedByDescending { it.time }
}

/**
 * groupBy keeps first-seen order, so newest-first input gives newest-first days.
 */
internal fun historyDays(
    records: List<HistoryRecord>,
    zone: ZoneId,
): Map<LocalDate?, List<HistoryRecord>> =
    // Records without a timestamp are grouped under a null day
    records.groupBy { record ->
        if (record.time <= 0L) null else Instant.ofEpochMilli(record.time).atZone(zone).toLocalDate()
    }
