/*
 * Describes one model field by its declaring class, name and type, serializable to JSON.
 */
package io.github.alterex.hook

import org.json.JSONObject

data class MediaModelField(
    val owner: String,
    val name: String,
    val type: String,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("owner", owner)
        .put("name", name)
        .put("type", type)
}
