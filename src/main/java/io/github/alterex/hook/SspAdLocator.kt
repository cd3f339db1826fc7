/*
 * Locates, by bytecode search, the methods and classes in the installed com.twitter.android APKs
 * that drive SSP ads, and caches them in SharedPreferences keyed by a SHA-256 fingerprint of the
 * install. resolve fingerprints the host with identity and returns cached SspAdTargets when the
 * fingerprint matches. Otherwise scan opens DexKit over the dex-bearing APKs and discover finds
 * targets through string anchors, enum return types and caller links. Every outcome carries a JSON
 * report of mode, matched counts and duration, and any failure also clears the cache.
 */
package io.github.alterex.hook

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import io.github.alterex.BuildConfig
import java.io.File
import java.lang.reflect.Modifier
import java.security.MessageDigest
import java.util.zip.ZipFile
import kotlin.text.Regex
import org.json.JSONObject
import org.luckypray.dexkit.DexKitBridge
import org.luckypray.dexkit.query.enums.StringMatchType
import org.luckypray.dexkit.result.MethodData

internal object SspAdLocator {
  /**
   * Synchronized on the object, so concurrent callers never scan or write the cache at the same
   * time; force skips the cache lookup but still rewrites it.
   */
  fun resolve(context: Context, loader: ClassLoader? = null, force: Boolean = false): SspAdResolution = synchronized(this) {
    val started = SystemClock.elapsedRealtime()
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val identity = try {
      identity(context)
    } catch (t: Throwable) {
      // synchronized is inline, so this return leaves resolve directly with a failure report.
      return failed(prefs, t, started)
    }
    val fingerprint = identity.first
    // Cached targets are reused only while the host APK fingerprint is unchanged; an unreadable entry is dropped.
    if (!force) runCatching {
      val root = JSONObject(prefs.getString(TARGETS, "{}")!!)
      if (root.optString("fingerprint") == fingerprint) {
        val cached = SspAdTargets.fromJson(root.getJSONObject("targets"))
        loader?.let { cached.validate(it) }
        // runCatching is inline, so this returns from resolve; a validate error lands in onFailure
        // instead, which clears the entry and falls through to a fresh scan.
        return SspAdResolution(cached, report(cached, "cache", started))
      }
    }.onFailure { prefs.edit().remove(TARGETS).apply() }
    return try {
      val discovered = scan(context, identity.second, ::discover)
      // Fingerprinting again catches a host update or reinstall during the scan, so targets from
      // old APKs are never cached under the new fingerprint.
      val after = identity(context).first
      check(after == fingerprint) { "Host replaced during SSP scan" }
      loader?.let { discovered.validate(it) }
      // Stored as {"fingerprint": ..., "targets": ...}, the shape the cache lookup above reads
      // back.
      prefs.edit().putString(TARGETS, JSONObject().put("fingerprint", fingerprint).put("targets", discovered.toJson()).toString()).apply()
      SspAdResolution(discovered, report(discovered, "dexkit", started))
    } catch (t: Throwable) {
      failed(prefs, t, started)
    }
  }

  /** Opens DexKit on the host's APKs, runs [discover] over them and closes them again. */
  internal fun <T> scan(context: Context, paths: List<String>, discover: (List<DexKitBridge>) -> T): T {
    // The native library must be loaded before any bridge is created.
    DexKitLocator.loadNative(context)
    val bridges = ArrayList<DexKitBridge>()
    try {
      // Only APKs that contain dex files are opened with DexKit.
      val splits = paths.filter { path ->
        ZipFile(path).use { zip -> zip.entries().asSequence().any { it.name.matches(Regex("classes(?:[0-9]+)?\\.dex")) } }
      }
      splits.forEach { bridges += DexKitBridge.create(it) }
      // A failure in discover still reaches finally, so no bridge stays open.
      return discover(bridges)
    } finally {
      // Closes in reverse creation order and also covers bridges created before a later create
      // threw.
      bridges.asReversed().forEach { it.close() }
    }
  }

  private fun failed(prefs: SharedPreferences, error: Throwable, started: Long): SspAdResolution {
    // ThreadDeath and VirtualMachineError (such as OutOfMemoryError) are rethrown rather than
    // turned into a report.
    if (error is ThreadDeath || error is VirtualMachineError) throw error
    prefs.edit().remove(TARGETS).apply()
    return SspAdResolution(null, failure(error, 3, started))
  }

  /**
   * Failure reports always have success 0; total is whatever the caller passes, 3 from resolve.
   */
  internal fun failure(error: Throwable, total: Int, started: Long): JSONObject = JSONObject()
    .put("mode", "failed")
    .put("total", total)
    .put("success", 0)
    .put("details", error.javaClass.simpleName)
    .put("durationMs", SystemClock.elapsedRealtime() - started)

  private fun discover(bridges: List<DexKitBridge>): SspAdTargets {
    val enumClass = bridges.flatMap { bridge ->
      bridge.findMethod {
        matcher {
          name = "<clinit>"
          usingStrings(listOf("Disabled", "ClientDriven", "ServerSlotClientFetch", "ServerToServer"), StringMatchType.Equals)
        }
      }
    }.map { it.declaredClassName }.distinct().singleOrNull() ?: error("SSP enum not unique")
    val anchored = bridges.flatMap { bridge ->
      bridge.findMethod { matcher { usingStrings(listOf(ENABLED), StringMatchType.Equals) } }
    }.distinctBy { it.descriptor }
    // Policies are instance methods that use the flag string, return the enum and take exactly one
    // parameter; none found is fatal.
    val policies = anchored.filter { it.returnTypeName == enumClass && it.paramCount == 1 && !Modifier.isStatic(it.modifiers) }
    if (policies.isEmpty()) error("No SSP policy")
    // Gates are boolean accessors next to the flag, plus boolean siblings that call a policy with the same parameters.
    val gateCandidates = (anchored.filter { it.returnTypeName == "boolean" && it.paramCount == 0 } +
      policies.flatMap { policy -> policy.callers.filter { caller -> caller.declaredClassName == policy.declaredClassName && caller.returnTypeName == "boolean" && caller.paramTypeNames == policy.paramTypeNames } })
      .filter { !Modifier.isStatic(it.modifiers) }.distinctBy { it.descriptor }

    val slots = bridges.flatMap { bridge ->
      bridge.findMethod { matcher { name = "toString"; paramCount = 0; usingStrings(listOf("UrtTimelineRtbImageAd(advertiserAvatarImageUrl="), StringMatchType.Equals) } }
    }.map { it.declaredClassName }.distinct()
    // The constructor, freeze method and identifier are optional: each becomes null when not found
    // uniquely, without failing discovery.
    val ctor = stateConstructor(bridges)
    // The constructor's second parameter type is taken as the list type that freeze must return.
    val listType = ctor?.paramTypeNames?.get(1)
    val freeze = listType?.let {
      bridges.flatMap { bridge -> bridge.findMethod { matcher { paramTypes(listOf("java.lang.Iterable")); returnType = it } } }
        .filter { Modifier.isStatic(it.modifiers) }.distinctBy { it.descriptor }.singleOrNull()
    }
    // Searched only when exactly one slot class exists; the result must be a unique non-static,
    // no-argument String method other than toString.
    val identifier = slots.singleOrNull()?.let { slot ->
      bridges.flatMap { bridge -> bridge.findMethod { matcher { declaredClass = slot; paramCount = 0; returnType = "java.lang.String" } } }
        .filter { it.name != "toString" && !Modifier.isStatic(it.modifiers) }.distinctBy { it.descriptor }.singleOrNull()
    }
    return SspAdTargets(policies.map { it.descriptor }, gateCandidates.map { it.descriptor }, enumClass, slots.singleOrNull(), listOfNotNull(ctor?.descriptor), freeze?.descriptor, identifier?.descriptor)
  }

  /** The timeline state's constructor, found through the state's toString. */
  internal fun stateConstructor(bridges: List<DexKitBridge>): MethodData? {
    val state = bridges.flatMap { bridge ->
      bridge.findMethod { matcher { name = "toString"; paramCount = 0; usingStrings(listOf("Success(timelineType=", ", timelineItems=", ", refreshState="), StringMatchType.Equals) } }
    }.mapNotNull { it.declaredClass }.distinctBy { it.name }.singleOrNull()
    // A constructor qualifies only with five parameters whose last two are boolean; none or
    // several give null.
    return state?.methods.orEmpty().filter { it.isConstructor && it.paramCount == 5 && listOf("boolean", "boolean") == it.paramTypeNames.takeLast(2) }.singleOrNull()
  }

  // Fingerprints the installed host: version, update time and every APK's path, size and modification time.
  internal fun identity(context: Context): Pair<String, List<String>> {
    val info = context.packageManager.getPackageInfo("com.twitter.android", 0)
    val app = checkNotNull(info.applicationInfo)
    // Deduplicating and sorting keeps the fingerprint independent of the order the platform lists
    // splits in.
    val paths = (listOf(app.sourceDir) + app.splitSourceDirs.orEmpty()).distinct().sorted()
    val text = buildString {
      // SCHEMA and the module's own version are included, so a module update also invalidates the
      // cache.
      append("$SCHEMA:${BuildConfig.VERSION_CODE}:${BuildConfig.VERSION_NAME}:${info.longVersionCode}:${info.lastUpdateTime}")
      paths.forEach { path ->
        val file = File(path)
        // An unreadable APK throws IllegalStateException, which resolve turns into a failure
        // report.
        check(file.isFile && file.canRead())
        append('\n').append(file.canonicalPath).append(':').append(file.length()).append(':').append(file.lastModified())
      }
    }
    // Each byte becomes two hex digits, so the fingerprint is 64 characters long.
    val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    return digest to paths
  }

  private fun report(targets: SspAdTargets, mode: String, started: Long) = report(targets.capabilities(), mode, started)

  /**
   * For example {a=true, b=false} gives total 2, success 1 and details "partial"; an empty map
   * gives total 0 and "matched".
   */
  internal fun report(capabilities: Map<String, Boolean>, mode: String, started: Long): JSONObject {
    return JSONObject()
      .put("mode", mode)
      .put("total", capabilities.size)
      .put("success", capabilities.values.count { it })
      .put("items", JSONObject(capabilities))
      .put("details", if (capabilities.values.all { it }) "matched" else "partial")
      .put("durationMs", SystemClock.elapsedRealtime() - started)
  }

  /**
   * Exact string that discover uses to find policy and gate methods.
   */
  private const val ENABLED = "android_x_lite_ssp_ads_enabled"
  private const val PREFS = "alterex_ssp_dexkit"
  private const val TARGETS = "targets"
  private const val SCHEMA = 1
}
