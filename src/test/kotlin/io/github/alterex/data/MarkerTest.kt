/*
 * Drives the app's marker broadcast receiver the way a hooked process would. send builds the
 * broadcast, optionally attaches a PendingIntent with a chosen creator uid, and drains the main
 * looper so the receiver has run before the asserts read the Repository. The tests cover
 * de-duplicating feed events by id, storing a hook report that also advances a pending update
 * activation, and refusing callers by uid.
 */
package io.github.alterex.data

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MarkerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val repository = Repository(context)

    /**
     * senderUid defaults to this app's own uid, which the counting test shows is accepted. Passing
     * null attaches no sender extra at all.
     */
    private fun send(marker: JSONObject, senderUid: Int? = Process.myUid()) {
        val intent = Intent("io.github.moduleauthor.alterex.MARKER").setPackage(context.packageName).putExtra("json", marker.toString())
        if (senderUid != null) {
            val sender = PendingIntent.getBroadcast(context, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
            shadowOf(sender).setCreatorUid(senderUid)
            intent.putExtra("sender", sender)
        }
        context.sendBroadcast(intent)
        // Broadcasts are delivered on the main looper, so idling it runs the receiver before send
        // returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun events(vararg ids: String) = JSONObject().put("phase", "feed")
        .put("events", JSONArray(ids.map { JSONObject().put("id", it).put("handle", "ad").put("category", "视频广告") }))

    @Test
    fun markerEventsAreRecordedOnceAndCounted() {
        // Ids 1, 2, 1 yield two entries, and the later batch 2, 3 adds only id 3, so duplicates
        // are dropped both within a broadcast and across broadcasts.
        send(events("1", "2", "1"))
        assertEquals(2, repository.history().length())
        assertEquals(2L, repository.blockedTotal())
        send(events("2", "3"))
        assertEquals(3, repository.history().length())
        assertEquals(3L, repository.blockedTotal())
    }

    @Test
    fun hookReportIsStoredAndActivatesAReadyUpdate() {
        val store = UpdateActivationStore(context)
        store.begin("24:0:a")
        store.update("24:0:a") { it.copy(phase = ActivationPhase.READY) }
        // The report carries moduleCode 24, the same leading field as the token begun above. After
        // it arrives, the READY record reads ACTIVE and the diagnostics hold its pid.
        send(JSONObject().put("phase", "hook@x").put("pid", 4321).put("moduleCode", 24).put("hooks", 3))
        assertEquals(4321, repository.diagnostics().optInt("pid"))
        assertEquals(ActivationPhase.ACTIVE, store.read()!!.phase)
    }

    @Test
    fun onlyAllowedCallersAreHeard() {
        // Uid 10123 maps to an unrelated package and 10124 to the host package, and only the
        // latter's events are counted.
        shadowOf(context.packageManager).setPackagesForUid(10123, "com.example.other")
        shadowOf(context.packageManager).setPackagesForUid(10124, "com.twitter.android")
        send(events("1"), 10123)
        send(JSONObject().put("phase", "hook@x").put("pid", 1), 10123)
        // A broadcast that names no sender is not heard either.
        send(events("2"), null)
        assertEquals(0, repository.history().length())
        assertEquals(0, repository.diagnostics().length())
        send(events("1"), 10124)
        assertEquals(1L, repository.blockedTotal())
    }
}
