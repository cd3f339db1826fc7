/*
 * Describes one media model class: its name, kind, `toString` prefix and the owner, name and type
 * of each field. It can be written to JSON and read back. The reader rejects field lists that are
 * empty, longer than 80, duplicated or contain blank parts.
 */
package io.github.alterex.hook

import org.json.JSONArray
import org.json.JSONObject

data class MediaModelClass(
    val className: String,
    val kind: String,
    val toStringPrefix: String,
    val fields: List<MediaModelField>,
) {
    /**
     * The JSON keys "class" and "prefix" differ from the property names, so `fromJson` must read
     * the same keys.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("class", className)
        .put("kind", kind)
        .put("prefix", toStringPrefix)
        .put("fields", JSONArray(fields.map { it.toJson() }))

    companion object {
        fun fromJson(value: JSONObject): MediaModelClass {
            val array = value.getJSONArray("fields")
            // The count is checked before any entry is parsed. Zero or 81 fields throw
            // `IllegalArgumentException`.
            require(array.length() in 1..80)
            return MediaModelClass(
                className = value.getString("class"),
                kind = value.getString("kind"),
                toStringPrefix = value.getString("prefix"),
                fields = List(array.length()) { index ->
                    val field = array.getJSONObject(index)
                    // A missing "owner", "name" or "type" makes `getString` throw `JSONException`.
                    MediaModelField(
                        field.getString("owner"),
                        field.getString("name"),
                        field.getString("type"),
                    )
                },
            ).also {
                require(it.className.isNotBlank() && it.fields.size in 1..80)
                // Duplicates are detected through `equals` on `MediaModelField`.
                require(it.fields.distinct().size == it.fields.size)
                require(it.fields.all { field ->
                    field.owner.isNotBlank() &&
                        field.name.isNotBlank() &&
                        field.type.isNotBlank()
                })
            }
        }
    }
}
