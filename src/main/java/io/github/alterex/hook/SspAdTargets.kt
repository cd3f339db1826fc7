package io.github.alterex.hook

import java.lang.reflect.Modifier
import org.json.JSONArray
import org.json.JSONObject
import org.luckypray.dexkit.wrap.DexMethod

/**
 * The discovered targets for SSP banner-ad blocking: the SSP policy setters,
 * render-gate methods, and ad-slot state constructors/factories. Serialized as
 * JSON and re-validated against a classloader with [validate].
 */
data class SspAdTargets(
    val policies: List<String>,
    val gates: List<String>,
    val disabledEnum: String,
    val slotClass: String?,
    val stateConstructors: List<String>,
    val toImmutable: String?,
    val slotIdMethod: String?,
) {
    /** Which ad-block capabilities this target set can hook. */
    fun capabilities(): LinkedHashMap<String, Boolean> = linkedMapOf(
        "policy" to policies.isNotEmpty(),
        "gate" to gates.isNotEmpty(),
        "slots" to
            (slotClass != null && stateConstructors.isNotEmpty() &&
                toImmutable != null && slotIdMethod != null),
    )

    /**
     * Null optional fields are dropped from the object by org.json, and fromJson reads them back
     * as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("policies", JSONArray(policies))
        .put("gates", JSONArray(gates))
        .put("disabledEnum", disabledEnum)
        .put("slotClass", slotClass)
        .put("stateConstructors", JSONArray(stateConstructors))
        .put("toImmutable", toImmutable)
        .put("slotIdMethod", slotIdMethod)

    /**
     * Re-validate every stored target against the host app's classloader: each
     * method resolves, has the expected shape, and the disabled enum constant
     * exists. Throws (IllegalStateException) on the first miss.
     */
    fun validate(loader: ClassLoader) {
        val enum = loader.loadClass(disabledEnum)
        // isEnum is checked first, so the enumConstants lookup only runs on an enum. The constant
        // must be named exactly "Disabled".
        check(enum.isEnum && checkNotNull(enum.enumConstants).any { (it as Enum<*>).name == "Disabled" })
        for (p in policies) {
            val m = DexMethod(p).getMethodInstance(loader)
            // Policy setters must be instance methods taking one argument and returning the
            // disabled enum type.
            check(m.parameterCount == 1 && m.returnType == enum && !Modifier.isStatic(m.modifiers))
        }
        for (g in gates) {
            check(DexMethod(g).getMethodInstance(loader).returnType == Boolean::class.javaPrimitiveType)
        }
        slotClass?.let { loader.loadClass(it) }
        for (c in stateConstructors) {
            val ctor = DexMethod(c).getConstructorInstance(loader)
            // Parameter 1 is the slot list; the toImmutable block below also requires it to match
            // toImmutable's return type.
            check(ctor.parameterCount == 5 && List::class.java.isAssignableFrom(ctor.parameterTypes[1]))
        }
        toImmutable?.let { t ->
            val m = DexMethod(t).getMethodInstance(loader)
            // Must be static and take exactly one Iterable parameter.
            check(Modifier.isStatic(m.modifiers) && m.parameterTypes.contentEquals(arrayOf(Iterable::class.java)))
            // Each constructor's list parameter must have toImmutable's return type.
            for (c in stateConstructors) {
                check(DexMethod(c).getConstructorInstance(loader).parameterTypes[1] == m.returnType)
            }
        }
        slotIdMethod?.let { s ->
            val m = DexMethod(s).getMethodInstance(loader)
            // The id getter must be declared on slotClass itself. If slotClass is null, this check
            // fails.
            check(m.returnType == String::class.java && m.parameterCount == 0 &&
                m.declaringClass.name == slotClass)
        }
    }

    companion object {
        /**
         * getJSONArray throws when the key is missing, so the three list fields are required.
         * Element order is kept.
         */
        private fun JSONObject.strs(key: String): List<String> =
            getJSONArray(key).let { a -> (0 until a.length()).map { a.getString(it) } }

        /**
         * optString gives "" for a missing key, so blank values and the literal text "null" both
         * read back as absent. This lets toJson's null fields round-trip to null.
         */
        private fun JSONObject.optNullableString(key: String): String? =
            optString(key).takeIf { it.isNotBlank() && it != "null" }

        fun fromJson(value: JSONObject) = SspAdTargets(
            policies = value.strs("policies"),
            gates = value.strs("gates"),
            disabledEnum = value.getString("disabledEnum"),
            slotClass = value.optNullableString("slotClass"),
            stateConstructors = value.strs("stateConstructors"),
            toImmutable = value.optNullableString("toImmutable"),
            slotIdMethod = value.optNullableString("slotIdMethod"),
        )
    }
}
