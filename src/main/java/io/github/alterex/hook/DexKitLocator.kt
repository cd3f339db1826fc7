package io.github.alterex.hook

import android.content.Context
import android.os.SystemClock
import io.github.alterex.BuildConfig
import org.json.JSONObject

internal object DexKitLocator {
    private var loaded = false

    /** DexKit's native part ships in the module's APK; it must be loaded before a bridge is made. */
    @Synchronized
    fun loadNative(context: Context) {
        if (!loaded) System.loadLibrary("dexkit")
        loaded = true
    }

    /**
     * Finds the timeline state constructor that the SSP slot hook anchors on, cached under the
     * host fingerprint like [SspAdLocator].
     */
    fun scan(context: Context): DexKitScanReport = synchronized(this) {
        val started = SystemClock.elapsedRealtime()
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val previous = runCatching { JSONObject(prefs.getString(TARGET, "{}")!!) }.getOrDefault(JSONObject())
        val previousTarget = previous.optString("target")
        var version = ""
        var code = 0L
        var fingerprint = ""
        fun report(mode: String, success: Int, details: String, target: String = "", changed: Boolean? = null) = DexKitScanReport(
            version, code, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, mode, success, details = details, targetDescriptor = target,
            durationMs = SystemClock.elapsedRealtime() - started, hostFingerprint = fingerprint,
            previousTargetDescriptor = previousTarget, cacheChanged = changed,
        )
        try {
            val info = context.packageManager.getPackageInfo("com.twitter.android", 0)
            version = info.versionName.orEmpty()
            code = info.longVersionCode
            val identity = SspAdLocator.identity(context)
            fingerprint = identity.first
            if (previousTarget.isNotEmpty() && previous.optString("fingerprint") == fingerprint) {
                return report("cache", 1, "matched", previousTarget, false)
            }
            val target = SspAdLocator.scan(context, identity.second) { SspAdLocator.stateConstructor(it)?.descriptor }
                ?: error("Timeline state constructor not found")
            check(SspAdLocator.identity(context).first == fingerprint) { "Host replaced during scan" }
            prefs.edit().putString(TARGET, JSONObject().put("fingerprint", fingerprint).put("target", target).toString()).apply()
            report("dexkit", 1, "matched", target, if (previousTarget.isEmpty()) null else previousTarget != target)
        } catch (t: Throwable) {
            if (t is ThreadDeath || t is VirtualMachineError) throw t
            prefs.edit().remove(TARGET).apply()
            report("failed", 0, "${t.javaClass.simpleName}: ${t.message.orEmpty()}".take(300))
        }
    }

    private const val PREFS = "alterex_dexkit"
    private const val TARGET = "state_constructor"
}
