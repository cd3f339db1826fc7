package io.github.alterex.hook

import android.content.Context
import android.os.SystemClock
import org.json.JSONObject

internal object MediaMenuLocator {
    /**
     * Media models found by [MediaModelDiscovery], cached under the host fingerprint like
     * [SspAdLocator]; menu targets that no scan finds stay null.
     */
    fun resolve(context: Context, loader: ClassLoader? = null): MediaMenuResolution = synchronized(this) {
        val started = SystemClock.elapsedRealtime()
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        try {
            val identity = SspAdLocator.identity(context)
            runCatching {
                val root = JSONObject(prefs.getString(TARGETS, "{}")!!)
                if (root.optString("fingerprint") == identity.first) {
                    val cached = MediaMenuTargets.fromJson(root.getJSONObject("targets"))
                    loader?.let { cached.validate(it) }
                    return MediaMenuResolution(cached, SspAdLocator.report(cached.capabilities(), "cache", started))
                }
            }
            val models = SspAdLocator.scan(context, identity.second, MediaModelDiscovery::discover)
            check(SspAdLocator.identity(context).first == identity.first) { "Host replaced during media scan" }
            val targets = MediaMenuTargets(models, emptyList(), null, null, null, null, null, null, null, null, null)
            loader?.let { targets.validate(it) }
            prefs.edit().putString(TARGETS, JSONObject().put("fingerprint", identity.first).put("targets", targets.toJson()).toString()).apply()
            MediaMenuResolution(targets, SspAdLocator.report(targets.capabilities(), "dexkit", started))
        } catch (t: Throwable) {
            if (t is ThreadDeath || t is VirtualMachineError) throw t
            prefs.edit().remove(TARGETS).apply()
            MediaMenuResolution(null, SspAdLocator.failure(t, 6, started))
        }
    }

    private const val PREFS = "alterex_media_dexkit"
    private const val TARGETS = "targets"
}
