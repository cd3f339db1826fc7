package io.github.alterex.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.Operation
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

// Runs after this app has been updated: restores bridge visibility and enqueues the update work.
class GrantReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        BridgeVisibility.grant(context)
        // Keeps the broadcast alive until the update work has been enqueued or the wait times out.
        val pending = goAsync()
        thread(name = "AlteRex-update-enqueue") {
            try {
                // Null means nothing was enqueued; otherwise waits up to 8 seconds, and a timeout
                // throws into the catch below.
                UpdateActivation.afterPackageReplaced(context)?.result?.get(8, TimeUnit.SECONDS)
            } catch (error: Exception) {
                Log.w("AlteRexUpdate", "Update enqueue interrupted", error)
            } finally {
                // Runs on every path, so the async broadcast is always finished.
                pending.finish()
            }
        }
    }
}
