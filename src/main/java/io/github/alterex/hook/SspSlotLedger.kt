package io.github.alterex.hook

/**
 * Bounded record of which SSP ad slots were blocked; the oldest id is evicted
 * once more than [limit] ids are held.
 */
class SspSlotLedger(private val limit: Int = 1000) {
    private val seen = LinkedHashSet<String>()

    /**
     * Record [id] for a newly-blocked slot. Returns true exactly the first time an
     * id is seen; false for blank or already-seen ids.
     */
    @Synchronized
    fun record(id: String): Boolean {
        if (id.isBlank() || !seen.add(id)) return false
        // LinkedHashSet keeps insertion order, so first() is the oldest id. Re-recording an
        // existing id does not refresh its position.
        if (seen.size > limit) seen.remove(seen.first())
        return true
    }
}
