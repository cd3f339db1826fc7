package io.github.alterex.hook

/**
 * Pure, Android-free decision + filtering for the SSP ad-slot hook. Blocking an
 * ad slot is gated on the module being enabled AND the [blockPromoted] key.
 */
object SspSlotPolicy {
    /** Blocking an ad slot is on only when the module is up AND [blockPromoted] is set. */
    fun enabled(moduleEnabled: Boolean, blockPromoted: Boolean): Boolean = moduleEnabled && blockPromoted

    /**
     * Drop every slot the host tagged [isAd] while keeping non-ad slots and their
     * relative order. When [block] is false, or nothing is dropped, the original
     * list is returned unchanged.
     */
    fun <T> remove(items: List<T>, block: Boolean, isAd: (T) -> Boolean): List<T> {
        if (!block) return items
        var out: MutableList<T>? = null
        items.forEachIndexed { i, s ->
            if (isAd(s)) {
                // The copy is made lazily at the first ad. Everything before it is non-ad, so it
                // is copied in bulk. Example: [a, AD, b] copies [a] at i=1, then adds b to give
                // [a, b].
                if (out == null) out = ArrayList<T>(items.size).apply { addAll(items.subList(0, i)) }
            } else {
                out?.add(s)
            }
        }
        return out ?: items
    }
}
