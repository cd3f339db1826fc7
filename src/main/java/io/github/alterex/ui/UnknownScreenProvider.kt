/*
 * Fallback screen lookup that always throws, naming the unmatched key.
 */
package io.github.alterex.ui

internal object UnknownScreenProvider : (Any?) -> Nothing {
    override fun invoke(key: Any?): Nothing {
        throw IllegalStateException("Unknown screen $key")
    }
}
