package io.github.alterex.data

import android.content.Context
import android.content.SharedPreferences
import io.github.alterex.core.RuleEngine
import io.github.alterex.core.RuleParser
import io.github.alterex.ui.AppearanceSettings
import org.json.JSONArray
import org.json.JSONObject

/** The app's stored settings, rules, history and hook reports, in the "alterex" preferences. */
class Repository(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("alterex", Context.MODE_PRIVATE)

    // io.github.<owner>.<name> is the GitHub project <owner>/<name>.
    private val project get() = context.packageName.removePrefix("io.github.").replace('.', '/')

    fun settings(): Settings = Settings(
        enabled = prefs.getBoolean("enabled", true),
        blockPromoted = prefs.getBoolean("block_promoted", true),
        cloudEnabled = prefs.getBoolean("cloud_enabled", true),
        customRules = prefs.getString("custom_rules", "")!!,
        allowlist = prefs.getString("allowlist", "")!!,
        repliesOnly = prefs.getBoolean("replies_only", false),
        matchNames = prefs.getBoolean("match_names", false),
    )

    fun saveSettings(value: Settings) {
        prefs.edit()
            .putBoolean("enabled", value.enabled)
            .putBoolean("block_promoted", value.blockPromoted)
            .putBoolean("cloud_enabled", value.cloudEnabled)
            .putString("custom_rules", value.customRules)
            .putString("allowlist", value.allowlist)
            .putBoolean("replies_only", value.repliesOnly)
            .putBoolean("match_names", value.matchNames)
            .apply()
    }

    fun colorMode(): Int = prefs.getInt("color_mode", 0)

    fun setColorMode(mode: Int) = prefs.edit().putInt("color_mode", mode).apply()

    fun appearance(): AppearanceSettings = AppearanceSettings(
        blur = prefs.getBoolean("blur", true),
        floatingBar = prefs.getBoolean("floating_bar", true),
        liquidGlass = prefs.getBoolean("liquid_glass", true),
        predictiveBack = prefs.getBoolean("predictive_back", true),
        scale = prefs.getFloat("scale", 1f),
    )

    fun setAppearance(value: AppearanceSettings) {
        prefs.edit()
            .putBoolean("blur", value.blur)
            .putBoolean("floating_bar", value.floatingBar)
            .putBoolean("liquid_glass", value.liquidGlass)
            .putBoolean("predictive_back", value.predictiveBack)
            .putFloat("scale", value.scale)
            .apply()
    }

    /** "system", "en" or "zh". */
    fun language(): String = prefs.getString("language", "system")!!

    fun setLanguage(tag: String) = prefs.edit().putString("language", tag).apply()

    fun updateChannel(): UpdateChannel =
        UpdateChannel.entries.firstOrNull { it.name == prefs.getString("update_channel", null) } ?: UpdateChannel.STABLE

    fun setUpdateChannel(value: UpdateChannel) = prefs.edit().putString("update_channel", value.name).apply()

    fun fluidCloud(): Boolean = prefs.getBoolean("fluid_cloud", false)

    fun setFluidCloud(on: Boolean) = prefs.edit().putBoolean("fluid_cloud", on).apply()

    fun focusNotification(): Boolean = prefs.getBoolean("focus_notification", false)

    fun setFocusNotification(on: Boolean) = prefs.edit().putBoolean("focus_notification", on).apply()

    /** Null until the first sync; the bundled rules stand in until then. */
    fun cloudRules(): String? = prefs.getString("cloud_rules", null)

    fun lastSync(): Long = prefs.getLong("last_sync", 0L)

    fun saveCloudRules(text: String, time: Long) {
        prefs.edit().putString("cloud_rules", text).putLong("last_sync", time).apply()
    }

    fun cloudUrl(): String =
        prefs.getString("cloud_url", null) ?: "https://raw.githubusercontent.com/$project/main/rules.txt"

    fun releaseUrl(): String =
        prefs.getString("release_url", null) ?: "https://api.github.com/repos/$project/releases"

    fun dismissedUpdate(): String? = prefs.getString("dismissed_update", null)

    fun setDismissedUpdate(version: String?) = prefs.edit().putString("dismissed_update", version).apply()

    fun history(): JSONArray = runCatching { JSONArray(prefs.getString("history", "[]")) }.getOrDefault(JSONArray())

    fun blockedTotal(): Long = prefs.getLong("blocked_total", 0L)

    fun clearHistory() = prefs.edit().remove("history").remove("blocked_total").apply()

    /** The last hook report, {} when none arrived. */
    fun diagnostics(): JSONObject =
        runCatching { JSONObject(prefs.getString("diagnostics", "{}")!!) }.getOrDefault(JSONObject())

    fun reportHookMarker(obj: JSONObject) {
        prefs.edit().putString("diagnostics", obj.toString()).commit()
        UpdateActivationStore(context).observeHost(obj)
    }

    fun reportMarker(obj: JSONObject) {
        val merged = HistoryStore.append(history(), obj.optJSONArray("events"), System.currentTimeMillis())
        prefs.edit()
            .putString("marker", obj.toString())
            .putString("history", merged.records.toString())
            .putLong("blocked_total", blockedTotal() + merged.added)
            .commit()
    }

    /** Custom rules first, then (while cloud rules are on) the cloud rules, or the bundled ones before the first sync. */
    fun engine(): RuleEngine {
        val settings = settings()
        val shared = if (!settings.cloudEnabled) "" else
            cloudRules() ?: context.assets.open("bundled_rules.txt").bufferedReader().use { it.readText() }
        return RuleEngine(
            rules = listOf(settings.customRules, shared).flatMap { runCatching { RuleParser.parse(it) }.getOrDefault(emptyList()) },
            allowlist = settings.allowlist.lines().map(RuleParser::handle).filter { it.isNotEmpty() }.toSet(),
            enabled = settings.enabled,
            repliesOnly = settings.repliesOnly,
            matchNames = settings.matchNames,
        )
    }
}
