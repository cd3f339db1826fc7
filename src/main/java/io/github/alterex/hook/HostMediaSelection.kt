/*
 * Pulls a single downloadable media item out of host-app objects by reflection and normalizes its
 * URL. findInCallback searches a callback's fields for one object whose class matches a
 * MediaModelSchema model. fromModel reads that model's schema-listed fields and cross-checks them
 * against its printed toString form through description and stringProperty. It then returns either
 * a rewritten original-size photo URL or the highest-bitrate MP4 variant. Any mismatch, ambiguity
 * or thrown exception yields null instead of a guess.
 */
package io.github.alterex.hook

import java.lang.reflect.Modifier
import java.net.URI
import java.util.Collections
import java.util.IdentityHashMap

internal object HostMediaSelection {
    data class Variant(val url: String, val bitrate: Int?, val mime: String)
    data class Media(val url: String, val mediaId: String, val type: String, val tweetId: String)

    private val mediaIdRegex = Regex("[A-Za-z0-9_-]{1,128}")
    private val propertyNameRegex = Regex("[A-Za-z][A-Za-z0-9_]*")
    private val imageExtensions = setOf("jpg", "jpeg", "png", "webp", "gif")

    /**
     * Keeps only video/mp4 variants whose URL parses as https on the fixed video host with a .mp4
     * path; an unparsable URL counts as rejected. A null bitrate ranks as 0, and on ties
     * maxByOrNull keeps the first.
     */
    fun highestMp4(variants: List<Variant>): Variant? = variants
        .filter { it.mime.equals("video/mp4", ignoreCase = true) && runCatching {
            val uri = URI(it.url)
            uri.scheme == "https" && uri.host == "video.twimg.com" && uri.path.endsWith(".mp4")
        }.getOrDefault(false) }
        .maxByOrNull { it.bitrate ?: 0 }

    /**
     * Throws on an unparsable URI, a wrong host or path, or a format outside imageExtensions. For
     * example, /media/abc.jpg?name=small gives extension jpg, format jpg and stem /media/abc, so
     * the result ends in /media/abc?format=jpg&name=orig.
     */
    fun originalPhoto(raw: String): String {
        val uri = URI(raw)
        require(uri.scheme == "https" && uri.host == "pbs.twimg.com" && uri.path.startsWith("/media/"))
        val path = uri.path
        // A size suffix is cut off, so abc.jpg:large yields jpg. A path without a dot yields an
        // empty extension.
        val extension = path.substringAfterLast('.', missingDelimiterValue = "").substringBefore(':')
        val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        val format = query.firstOrNull { it.startsWith("format=") }?.substringAfter('=') ?: if (extension in imageExtensions) extension else "jpg"
        require(format in imageExtensions)
        val stem = if (extension in imageExtensions) path.substringBeforeLast('.') else path
        // Other query parameters stay in their original order, and any old format or name is
        // dropped so each appears once.
        val preserved = query.filterNot { it.substringBefore('=') in setOf("format", "name") }
        return "https://pbs.twimg.com$stem?${(preserved + listOf("format=$format", "name=orig")).joinToString("&")}"
    }

    /**
     * The bare returns inside the runCatching lambda exit fromModel directly. Exceptions from
     * reflection or originalPhoto become null. For images, tweetId falls back to the mediaId.
     */
    fun fromModel(model: Any?, schema: MediaModelSchema): Media? = runCatching {
        if (model == null) return null
        val mediaSpec = specFor(model, schema.models) ?: return null
        val values = readValues(model, mediaSpec)
        val description = description(model, mediaSpec, values) ?: return null
        val mediaId = stringProperty(description, values, "mediaId") ?: return null
        if (!mediaIdRegex.matches(mediaId)) return null
        if (mediaSpec.kind == "image") {
            val image = stringProperty(description, values, "imageUrl") ?: return null
            return Media(url = originalPhoto(image), mediaId = mediaId, type = "image", tweetId = mediaId)
        }
        if (mediaSpec.kind !in setOf("video", "gif")) return null
        val expectedVariants = description["variants"] ?: return null
        // The variants collection is identified by its printed form matching the description
        // entry, and exactly one field may match.
        val variants = values.filterIsInstance<Iterable<*>>().filter { it.toString() == expectedVariants }.singleOrNull()
            ?: return null
        val variantList = variants.toList()
        if (variantList.size !in 1..64) return null
        val typed = variantList.mapNotNull { readVariant(it, schema) }
        val variant = highestMp4(typed) ?: return null
        val candidateSource = description["sourcePostIdentifier"]
        // Only trust the source post id when it is a positive number printed by exactly one field.
        val sourcePostId = candidateSource?.takeIf {
            val parsed = it.toLongOrNull()
            parsed != null && parsed > 0L && values.count { value -> value?.toString() == it } == 1
        }
        Media(url = variant.url, mediaId = mediaId, type = "video", tweetId = sourcePostId ?: mediaId)
    }.getOrNull()

    // Walks host-owned fields of the callback (bounded in objects, fields and depth) looking for exactly one media model.
    fun findInCallback(callback: Any, schema: MediaModelSchema): Any? {
        // Identity sets count each object once even when equals is overridden, and they let cycles
        // terminate.
        val seen = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
        val found = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
        var overBudget = false

        fun visit(value: Any, depth: Int) {
            if (!seen.add(value)) return
            // More than 64 distinct objects sets overBudget, which makes the whole search return
            // null.
            if (seen.size > 64) {
                overBudget = true
                return
            }
            if (specFor(value, schema.models) != null) {
                found.add(value)
                return
            }
            // Matching models are collected before this check, so a model is found even at depth 4
            // or inside a collection-free chain.
            if (depth >= 4 || value is Iterable<*> || value is Map<*, *> || value.javaClass.isArray) return
            val hostOwned = value.javaClass.name.let { it.startsWith("com.x.") || it.startsWith("com.twitter.") }
            // Objects outside the host packages are skipped, except the root callback when it is a
            // Function.
            if (!hostOwned &&
                (value !== callback || value !is Function<*>)
            ) return
            if (value.javaClass.name.startsWith("com.x.models.") || value.javaClass.name.startsWith("com.twitter.model.")) return
            var inspected = 0
            var current: Class<*>? = value.javaClass
            val immediate =
                mutableListOf<Any>()
            // When a superclass outside the host packages is reached, current stays unchanged, so
            // every remaining iteration skips as well and the walk effectively stops there.
            repeat(6) {
                val cls = current ?: return@repeat
                if (cls != value.javaClass && !(cls.name.startsWith("com.x.") || cls.name.startsWith("com.twitter."))) return@repeat
                cls.declaredFields.forEach { field ->
                    if (Modifier.isStatic(field.modifiers) || field.type.isPrimitive) return@forEach
                    // This return leaves visit for the current object, and overBudget then voids
                    // the overall result.
                    if (++inspected > 128) {
                        overBudget = true
                        return
                    }
                    val child = try {
                        field.isAccessible = true
                        field.get(value)
                    } catch (_: Throwable) {
                        null
                    }
                    if (child != null && child !is Iterable<*> && child !is Map<*, *> && !child.javaClass.isArray) immediate += child
                }
                current = cls.superclass
            }
            // If any direct child is a model, siblings are not descended into. Only the nearest
            // models are collected.
            val direct = immediate.filter { specFor(it, schema.models) != null }
            if (direct.isNotEmpty()) {
                found.addAll(direct)
                return
            }
            immediate.filter { it.javaClass.name.startsWith("com.x.") || it.javaClass.name.startsWith("com.twitter.") }
                .forEach { visit(it, depth + 1) }
        }
        visit(callback, 0)
        // The result is non-null only when exactly one distinct model was found within budget.
        return found.singleOrNull()?.takeUnless { overBudget }
    }

    private fun readVariant(value: Any?, schema: MediaModelSchema): Variant? = runCatching {
        if (value == null) return null
        val spec = specFor(value, schema.variants) ?: return null
        val values = readValues(value, spec)
        val desc = description(value, spec, values) ?: return null
        val url = stringProperty(desc, values, "url") ?: return null
        val mime = stringProperty(desc, values, "contentType") ?: return null
        val expectedBitrate = desc["bitRate"] ?: return null
        // The printed bitRate must come from exactly one field that is an Int or null. For
        // example, bitRate=2176000 with one Int field holding 2176000 gives 2176000, and
        // bitRate=null gives a null bitrate.
        val bitrateMatches = values.filter { it == null || it is Int }
            .filter { (it?.toString() ?: "null") == expectedBitrate }
        if (bitrateMatches.size != 1) return null
        val bitrate = when (expectedBitrate) {
            "null" -> null
            else -> expectedBitrate.toIntOrNull()?.takeIf { it >= 0 } ?: return null
        }
        Variant(url, bitrate, mime)
    }.getOrNull()

    private fun specFor(value: Any, models: List<MediaModelClass>): MediaModelClass? {
        // The hierarchy covers the class and up to seven superclasses, and exactly one spec may
        // match.
        val hierarchy = generateSequence(value.javaClass) { it.superclass }.take(8).map { it.name }.toSet()
        return models.filter { it.className in hierarchy }.singleOrNull()
    }

    private fun readValues(value: Any, spec: MediaModelClass): List<Any?> =
    spec.fields.map { expected ->
        val declaring = generateSequence(value.javaClass) { it.superclass }.take(8).single { it.name == expected.owner }
        declaring.getDeclaredField(expected.name).also { field ->
            check(!Modifier.isStatic(field.modifiers) && field.type.name == expected.type)
            field.isAccessible = true
        }.get(value)
    }

    private fun stringProperty(
        record: Map<String, String>,
        values: List<Any?>,
        name: String,
    ): String? {
        val expected = record[name] ?: return null
        // Two String fields holding the same value make this null.
        return values.filterIsInstance<String>().singleOrNull { it == expected }
    }

    // Parses a data-class style toString() output, accepting each value only if it matches exactly one field's printed form.
    private fun description(value: Any, spec: MediaModelClass, fields: List<Any?>): Map<String, String>? {
        // For example, with prefix Foo( the text Foo(a=1, b=x) parses a, accepts 1 because a
        // comma-space follows it, moves to offset 9, then parses b. Value x ends at lastIndex, so
        // the result is {a=1, b=x}.
        val raw = value.toString()
        if (raw.length <= spec.toStringPrefix.length + 1 ||
            raw.length >= 65_537 ||
            !raw.startsWith(spec.toStringPrefix) ||
            !raw.endsWith(')')
        ) return null
        val renderedValues = fields.map { it?.toString() ?: "null" }.distinct()
        if (renderedValues.any { it.length > 65_536 }) return null
        val parsed = linkedMapOf<String, String>()
        var offset = spec.toStringPrefix.length
        // Parsing stops after 80 properties. Leaving the loop without reaching the closing
        // parenthesis returns null.
        while (offset < raw.lastIndex && parsed.size < 80) {
            val equals = raw.indexOf('=', startIndex = offset)
            if (equals < offset) return null
            val name = raw.substring(offset, equals)
            if (!propertyNameRegex.matches(name) || parsed.containsKey(name)) return null
            val valueStart = equals + 1
            // Exactly one distinct rendered field value must fit at this position, ending either
            // at the closing parenthesis or before a comma-space. An ambiguous fit rejects the
            // whole string.
            val rendered = renderedValues.singleOrNull { candidate ->
                raw.regionMatches(valueStart, candidate, 0, candidate.length) && (
                    valueStart + candidate.length == raw.lastIndex || raw.startsWith(", ", valueStart + candidate.length)
                )
            } ?: return null
            parsed[name] = rendered
            offset = valueStart + rendered.length
            if (offset == raw.lastIndex) return parsed
            offset += 2
        }
        return null
    }
}
