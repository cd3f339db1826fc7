/*
 * Holds the media model and variant class descriptors and converts them to and from a version-1
 * JSON object. fromJson reads both arrays through read, then throws IllegalArgumentException for
 * any schema that breaks the count, kind, uniqueness or toString-prefix rules, so the derived
 * class-name sets see only checked data.
 */
package io.github.alterex.hook

import org.json.JSONArray
import org.json.JSONObject

data class MediaModelSchema(val models: List<MediaModelClass>, val variants: List<MediaModelClass>) {
    /**
     * Yields null when no model, or more than one model, has kind image; schemas from fromJson
     * hold at most one.
     */
    val imageClass get() = models.singleOrNull { it.kind == "image" }?.className
    /**
     * Gif models count as video here.
     */
    val videoClasses get() = models.filter { it.kind == "video" || it.kind == "gif" }.map(MediaModelClass::className).toSet()
    val modelClasses get() = models.map(MediaModelClass::className).toSet()
    val variantClasses get() = variants.map(MediaModelClass::className).toSet()
    fun toJson() = JSONObject().put("version", 1).put("models", JSONArray(models.map(MediaModelClass::toJson))).put("variants", JSONArray(variants.map(MediaModelClass::toJson)))
    companion object {
        internal val variantPrefixes = setOf("MediaVariant(", "VideoVariant(")
        fun fromJson(value: JSONObject): MediaModelSchema {
            require(value.getInt("version") == 1)
            val schema = MediaModelSchema(read(value, "models"), read(value, "variants"))
            // Zero models fail here, even though read accepts an empty array.
            require(schema.models.isNotEmpty() && schema.models.size <= 3)
            require(schema.models.map { it.kind }.distinct().size == schema.models.size)
            require(schema.models.all { it.kind in setOf("gif", "image", "video") })
            require(schema.models.map { it.className }.distinct().size == schema.models.size)
            require(schema.variants.all { it.kind == "variant" })
            require(schema.variants.map { it.className }.distinct().size == schema.variants.size)
            // Runs after the kind check, so prefixFor never reaches its error branch from here.
            require(schema.models.all { it.toStringPrefix == prefixFor(it.kind) })
            require(schema.variants.all { it.toStringPrefix in variantPrefixes })
            return schema
        }
        private fun read(value: JSONObject, key: String): List<MediaModelClass> {
            val values = value.getJSONArray(key)
            require(values.length() in 0..8)
            return List(values.length()) { MediaModelClass.fromJson(values.getJSONObject(it)) }
        }
        internal fun prefixFor(kind: String) = when (kind) {
            "image" -> "MediaContentImage("
            "video" -> "MediaContentVideo("
            "gif" -> "MediaContentGif("
            else -> error("Unsupported media model kind")
        }
    }
}
