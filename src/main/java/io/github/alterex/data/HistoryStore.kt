/*
 * Merges stored records with an incoming batch. Stored records are kept as they are, while each
 * accepted event is rebuilt from the listed fields and given one shared timestamp.
 */
package io.github.alterex.data

import org.json.JSONArray
import org.json.JSONObject

// Bounded merge of block evidence.
//
// Up to MAX_BATCH incoming events are deduplicated by id against the stored records, and only the
// newest MAX_RECORDS combined records are kept.
object HistoryStore {
    const val MAX_RECORDS = 1000

    private const val MAX_BATCH = 100
    private val fields = listOf("id", "handle", "reason", "rule", "category")

    data class Result(val records: JSONArray, val added: Int)

    fun append(existing: JSONArray, incoming: JSONArray?, now: Long): Result {
        val merged = ArrayList<JSONObject>(existing.length() + MAX_BATCH)
        val ids = mutableSetOf<String>()

        for (index in 0 until existing.length()) {
            existing.optJSONObject(index)?.let { record ->
                merged += record
                ids += record.optString("id")
            }
        }

        var added = 0
        val batchSize = minOf(incoming?.length() ?: 0, MAX_BATCH)
        for (index in 0 until batchSize) {
            val source = incoming!!.optJSONObject(index) ?: continue
            // Ids are cut to MAX_RECORDS characters before the duplicate check.
            val identity = source.optString("id").take(MAX_RECORDS)
            // ids.add is false for an id already stored or seen earlier in this batch, so only the
            // first occurrence is kept.
            if (identity.isBlank() || !ids.add(identity)) continue
            val event = JSONObject()
            fields.forEach { field -> event.put(field, source.optString(field).take(MAX_RECORDS)) }
            event.put("time", now)
            merged += event
            added++
        }

        val records = JSONArray()
        // The oldest records are dropped first: 980 stored plus 30 added makes 1010, so the first
        // 10 go.
        merged.drop((merged.size - MAX_RECORDS).coerceAtLeast(0)).forEach { records.put(it) }
        return Result(records, added)
    }
}
