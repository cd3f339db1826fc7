/*
 * Locates image, video, gif and variant model classes by querying each DexKit bridge for matching
 * toString methods and validating every hit. discover calls find once per prefix, and find passes
 * each hit to inspect. A check that fails inside inspect drops only that candidate.
 */
package io.github.alterex.hook

import java.lang.reflect.Modifier

import org.luckypray.dexkit.DexKitBridge
import org.luckypray.dexkit.query.enums.StringMatchType
import org.luckypray.dexkit.result.FieldUsingType
import org.luckypray.dexkit.result.MethodData

/** Finds the media model classes through toString methods that use their distinctive string prefixes. */
object MediaModelDiscovery {
    /**
     * A kind whose prefix matches zero or several classes is dropped by singleOrNull. Each variant
     * prefix adds its class only when it matches at most one.
     */
    fun discover(bridges: List<DexKitBridge>): MediaModelSchema {
        require(bridges.isNotEmpty())
        val models = listOf("image", "video", "gif").mapNotNull { kind ->
            find(bridges, MediaModelSchema.prefixFor(kind), kind).singleOrNull()
        }
        val variants = MediaModelSchema.variantPrefixes
            .flatMap { find(bridges, it, "variant").takeIf { rows -> rows.size <= 1 }.orEmpty() }
            .distinctBy(MediaModelClass::className)
        // Video and gif models are kept only when some variant class was found; if nothing
        // survives, the check throws.
        val supported = models.filter { it.kind == "image" || variants.isNotEmpty() }
        check(supported.isNotEmpty()) { "Media models missing or ambiguous" }
        return MediaModelSchema(supported, variants)
    }

    /**
     * Hits are parameterless toString methods returning String that use a string starting with the
     * prefix; runCatching turns any exception from inspect into a rejection.
     */
    private fun find(bridges: List<DexKitBridge>, prefix: String, kind: String): List<MediaModelClass> =
        bridges.flatMap { bridge ->
            bridge.findMethod {
                matcher {
                    name = "toString"; paramCount = 0; returnType = "java.lang.String"
                    usingStrings(listOf(prefix), StringMatchType.StartsWith)
                }
            }.mapNotNull { runCatching { inspect(it, prefix, kind) }.getOrNull() }
        }.distinctBy(MediaModelClass::className)

    private fun inspect(method: MethodData, prefix: String, kind: String): MediaModelClass {
        check(!Modifier.isStatic(method.modifiers) && !Modifier.isAbstract(method.modifiers))
        val strings = method.usingStrings
        val diagnostic = when (kind) {
            "image" -> listOf("mediaId=", "imageUrl=")
            "video" -> listOf("mediaId=", "variants=")
            "gif" -> listOf("mediaId=", "variants=")
            else -> listOf("url=", "bitRate=", "contentType=")
        }
        check(diagnostic.all { marker -> strings.any { it.contains(marker) } })
        check(method.invokes.any { it.returnTypeName == "java.lang.StringBuilder" })
        // Collects the declaring class and up to seven ancestors, so at most eight names; a null
        // superClass ends the walk early.
        val accepted = buildSet {
            var type = requireNotNull(method.declaredClass)
            repeat(8) { add(type.name); type = type.superClass ?: return@buildSet }
        }
        val fields = method.usingFields
            .filter { it.usingType == FieldUsingType.Read }
            .map { it.field }
            .filter { !Modifier.isStatic(it.modifiers) && it.declaredClassName in accepted }
            .distinctBy { it.descriptor }
        // The method must read 2 to 80 distinct instance fields; video needs one String among
        // them, other kinds two.
        check(fields.size in 2..80)
        check(fields.count { it.typeName == "java.lang.String" } >= if (kind == "video") 1 else 2)
        if (kind == "variant") check(fields.any { it.typeName == "java.lang.Integer" || it.typeName == "int" })
        // Every read field must be assigned by a constructor within the model's class hierarchy.
        check(fields.all { field -> field.writers.any { it.isConstructor && it.declaredClassName in accepted } })
        return MediaModelClass(method.declaredClassName, kind, prefix, fields.map {
            MediaModelField(it.declaredClassName, it.fieldName, it.typeName)
        })
    }
}
