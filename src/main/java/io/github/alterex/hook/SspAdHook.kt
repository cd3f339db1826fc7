/*
 * Installs Xposed hooks that make the resolved policy methods return an enum constant named
 * Disabled, make the gate methods return false, and strip slot objects from a list argument of
 * state constructors. SspAdLocator.resolve supplies the targets and a scan report. Until install
 * runs, status stays "scanning". Every hook checks enabled() on each call. The counters are
 * updated from hook callbacks, and each removed slot id is passed to SspSlotLedger, which decides
 * whether blocked and onBlocked fire.
 */
package io.github.alterex.hook

import android.content.Context
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import org.json.JSONObject
import org.luckypray.dexkit.wrap.DexMethod
import java.util.concurrent.atomic.AtomicLong

internal class SspAdHook(
    private val context: Context,
    private val loader: ClassLoader,
    private val enabled: () -> Boolean,
    private val onBlocked: (String) -> Unit,
) {
    /**
     * Set by the first failure, so only one log line is ever written.
     */
    private var logged = false

    var status = "scanning"
        private set
    var scanReport: JSONObject? = null
        private set
    val policyCalls = AtomicLong()
    val slots = AtomicLong()
    val blocked = AtomicLong()
    var installed = 0
        private set
    private val ledger = SspSlotLedger()

    fun install() {
        val resolution = SspAdLocator.resolve(context, loader)
        scanReport = resolution.report
        val targets = resolution.targets
        if (targets == null) {
            status = "scan_failed"
            return
        }
        var failed = false
        // Each successful hook raises installed, and each failure marks the result as partial.
        fun installOne(block: () -> Unit) = runCatching(block).onSuccess { installed++ }.onFailure {
            failed = true
            logOnce(it)
        }

        // Outside installOne, so a missing or duplicate Disabled constant throws out of install
        // and leaves status at "scanning".
        val disabled = checkNotNull(loader.loadClass(targets.disabledEnum).enumConstants)
            .single { (it as Enum<*>).name == "Disabled" }
        for (target in targets.policies) installOne {
            XposedBridge.hookMethod(DexMethod(target).getMethodInstance(loader), object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    if (enabled()) {
                        policyCalls.incrementAndGet()
                        param.result = disabled
                    }
                }
            })
        }
        for (target in targets.gates) installOne {
            XposedBridge.hookMethod(DexMethod(target).getMethodInstance(loader), object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    if (enabled()) {
                        policyCalls.incrementAndGet()
                        param.result = false
                    }
                }
            })
        }
        // Slot filtering runs only when the capabilities map has slots set to true. A null slot
        // target then throws out of install.
        if (targets.capabilities()["slots"] == true) {
            val slotType = loader.loadClass(checkNotNull(targets.slotClass))
            val idMethod = DexMethod(checkNotNull(targets.slotIdMethod)).getMethodInstance(loader).also { it.isAccessible = true }
            val replacement = DexMethod(checkNotNull(targets.toImmutable)).getMethodInstance(loader).also { it.isAccessible = true }
            for (target in targets.stateConstructors) installOne {
                val constructor = DexMethod(target).getConstructorInstance(loader)
                XposedBridge.hookMethod(constructor, object : XC_MethodHook() {
                    override fun beforeHookedMethod(param: MethodHookParam) {
                        if (!enabled()) return
                        runCatching {
                            // Only the second constructor argument is filtered, and a value that
                            // is not a List passes through unchanged.
                            val original = param.args[1] as? List<*> ?: return
                            val removed = mutableListOf<Any>()
                            val filtered = SspSlotPolicy.remove(original, true) {
                                val hit = it != null && slotType.isInstance(it)
                                if (hit) removed += checkNotNull(it)
                                hit
                            }
                            // Getting the same instance back is taken to mean nothing was removed,
                            // so the arguments stay as they were.
                            if (filtered === original) return
                            // The static method changes the filtered list into the constructor's
                            // parameter type. If the types don't match, the check fails and the
                            // error is logged.
                            val converted = replacement.invoke(null, filtered)
                            check(constructor.parameterTypes[1].isInstance(converted))
                            param.args[1] = converted
                            slots.addAndGet(removed.size.toLong())
                            removed.forEach { slot ->
                                val slotId = (idMethod.invoke(slot) as? String).orEmpty().take(300)
                                // slots counts every removed object, but blocked and onBlocked
                                // count only ids for which the ledger returns true.
                                if (ledger.record(slotId)) {
                                    blocked.incrementAndGet()
                                    onBlocked(slotId)
                                }
                            }
                        }.onFailure(::logOnce)
                    }
                })
            }
        }
        // For example, three hooks and one false capability give "partial:3/" followed by the
        // report's mode.
        status = if (failed || !targets.capabilities().values.all { it }) {
            "partial:$installed/${resolution.report.optString("mode")}"
        } else "active:$installed/${resolution.report.optString("mode")}"
    }

    private fun logOnce(error: Throwable) {
        if (!logged) {
            logged = true
            XposedBridge.log("AlteRex.SSP: skipped ${error.javaClass.simpleName}")
        }
    }
}
