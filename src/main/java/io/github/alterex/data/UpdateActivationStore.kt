/*
 * Keeps at most one activation state as JSON under one preferences key, and serializes every
 * read-modify-write on a lock shared by all instances in the process. begin starts a new token;
 * the worker and host reports then change the state only through update and observeHost.
 */
package io.github.alterex.data

import android.content.Context
import android.content.SharedPreferences
import io.github.alterex.BuildConfig
import java.io.File
import org.json.JSONObject

/** Single durable source of truth for update activation. */
class UpdateActivationStore(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("update_activation", Context.MODE_PRIVATE)

    /**
     * Yields null when nothing is stored or the stored text no longer parses.
     */
    fun read(): UpdateActivationState? = synchronized(lock) {
        prefs.getString("state", null)?.let { runCatching { UpdateActivationState.fromJson(JSONObject(it)) }.getOrNull() }
    }

    /**
     * Returns false for a token already stored, so repeats don't reset progress; otherwise it
     * queues a fresh state with the current pid as previousPid.
     */
    fun begin(token: String): Boolean = synchronized(lock) {
        if (read()?.token == token) return false
        val pid = Repository(context).diagnostics().optInt("pid")
        write(UpdateActivationState(token, moduleCode = BuildConfig.VERSION_CODE, moduleVersion = BuildConfig.VERSION_NAME, previousPid = pid))
        true
    }

    /**
     * Returns null without applying change when nothing is stored or the token differs.
     */
    fun update(token: String, change: (UpdateActivationState) -> UpdateActivationState): Unit? = synchronized(lock) {
        val current = read() ?: return null
        if (current.token == token) write(change(current)) else null
    }

    fun observeHost(report: JSONObject): Unit? = synchronized(lock) {
        val current = read() ?: return null
        if (current.acceptsHost(report)) write(current.copy(phase = ActivationPhase.ACTIVE, activePid = report.optInt("pid"))) else null
    }

    private fun write(state: UpdateActivationState) {
        // commit is synchronous, and check throws if it fails, so callers never continue after a
        // lost write.
        check(prefs.edit().putString("state", state.toJson().toString()).commit())
        if (BuildConfig.DEBUG) runCatching { File(context.filesDir, "update-status.json").writeText(state.toJson().apply { remove("token") }.toString()) }
    }

    /**
     * One lock shared across instances; synchronized re-enters, so begin may call read inside it.
     */
    private companion object { val lock = Any() }
}
