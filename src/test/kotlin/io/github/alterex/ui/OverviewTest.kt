/*
 * Robolectric UI tests for the main screen's overview. One test feeds a hook report in through a
 * broadcast before the activity starts, then checks that the status card renders the report's pid,
 * SSP state, capabilities and blocked count. The other test checks that the missing-scope prompt
 * appears and that authorizing removes it. Both launch MainActivity themselves through
 * ActivityScenario. Expected text is built from string resources with the same arguments, so the
 * checks hold in any locale.
 */
package io.github.alterex.ui

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.github.alterex.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OverviewTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    @Test
    fun statusShowsTheLastHookReport() {
        // sspScan lists only policy and gate as items, so the slot filter entry below is expected
        // to read as missing.
        val report = JSONObject().put("phase", "hook@x").put("pid", 4321).put("moduleCode", 24).put("hooks", 3)
            .put("sspAds", "active:3/dexkit").put("sspBlocked", 7)
            .put("sspScan", JSONObject().put("mode", "dexkit").put("items", JSONObject().put("policy", true).put("gate", true)))
        val sender = PendingIntent.getBroadcast(app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        // setPackage makes this an explicit broadcast to this app only. The action string has to
        // equal the one the app's receiver listens for, or the report never arrives.
        app.sendBroadcast(Intent("io.github.moduleauthor.alterex.MARKER").setPackage(app.packageName)
            .putExtra("json", report.toString()).putExtra("sender", sender))
        // Idling the main looper runs the receiver, so the report is stored before the activity is
        // launched and reads it.
        shadowOf(Looper.getMainLooper()).idle()
        ActivityScenario.launch(MainActivity::class.java)

        compose.onNodeWithText(text(R.string.last_report_pid, 4321), substring = true).assertIsDisplayed()
        // sspAds "active:3/dexkit" is expected to show as the active label and the dexkit label
        // joined by " · ".
        compose.onNodeWithText(text(R.string.ssp_status_active) + " · " + text(R.string.ssp_source_dexkit)).assertExists()
        val found = text(R.string.ssp_capability_found)
        // Three entries in a fixed order: policy and gate found, slot filter missing. Each is
        // formatted through ssp_capability_state and they are joined with " · ", so a change of
        // order or separator in the screen fails here.
        compose.onNodeWithText(
            listOf(R.string.ssp_policy_entry to found, R.string.ssp_video_gate to found, R.string.ssp_slot_filter to text(R.string.ssp_capability_missing))
                .joinToString(" · ") { (name, state) -> text(R.string.ssp_capability_state, text(name), state) },
        ).assertExists()
        compose.onNodeWithText(text(R.string.ssp_blocked_slots, 7L)).assertExists()
    }

    @Test
    fun missingScopesAreRequestedAndThePromptGoesAway() {
        ActivityScenario.launch(MainActivity::class.java)
        // The card on the page and the dialog over it.
        compose.onAllNodesWithText(text(R.string.scopes_required)).assertCountEquals(2)
        compose.onNode(hasText(text(R.string.authorize)) and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()

        // The toast text is the only sign here that the scope request was approved, and it is read
        // after waitForIdle has let the callback run.
        assertEquals(text(R.string.scopes_authorized_restart_related_processes_as_instructed), ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText(text(R.string.scopes_required)).assertDoesNotExist()
        // A new start asks the service again, which now holds every scope.
        assertNull(MainViewModel(app).state.value.scopePrompt)
    }
}
