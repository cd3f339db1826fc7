package io.github.alterex.core

/** One rule line: a keyword matched without case, or a /regex/flags. */
data class Rule(val text: String, val category: String, val regex: Regex? = null) {
    fun matches(value: String): Boolean =
        value.isNotEmpty() && (regex?.containsMatchIn(value) ?: value.contains(text, ignoreCase = true))
}
