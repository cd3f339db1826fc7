/*
 * Accepts broadcast JSON markers, filters them by sender uid and payload size, then routes each to
 * Repository as a hook or ordinary marker and refreshes the status notification.
 */
package io.github.alterex.data

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Process
import androidx.core.content.IntentCompat
import io.github.alterex.ui.StatusNotifications
import org.json.JSONObject

/**
 * Receives JSON test markers from the in-X hook. Broadcasts are accepted only from our own
 * process, system uids (below 10000) or an app uid that includes the X package; the sender's uid
 * is the creator of the PendingIntent it attaches as "sender", which the system vouches for.
 */
class MarkerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val callerUid = IntentCompat.getParcelableExtra(intent, "sender", PendingIntent::class.java)?.creatorUid ?: return
        // Own-process and system uids skip the package check, so uid 1000 passes directly, while
        // uid 10123 must list the required package.
        if (callerUid != Process.myUid() && callerUid >= Process.FIRST_APPLICATION_UID) {
            val pkgs = context.packageManager.getPackagesForUid(callerUid) ?: emptyArray<String>()
            if (!pkgs.contains("com.twitter.android")) return
        }
        val json = intent.getStringExtra("json") ?: return
        // Payloads over 4000 characters are dropped before parsing, and unparsable JSON is dropped
        // as well.
        if (json.length > 4000) return
        val obj = try { JSONObject(json) } catch (e: Throwable) { return }
        // A missing phase reads as an empty string, so that marker goes to reportMarker.
        if (obj.optString("phase").startsWith("hook@")) {
            Repository(context).reportHookMarker(obj)
        } else {
            Repository(context).reportMarker(obj)
        }
        StatusNotifications.refresh(context)
    }
}
