/*
 * Robolectric tests of the rules tab. They cover saving custom regex rules and testing text
 * against them, importing and exporting rule files through picker results, and the cloud rules
 * switch with its WorkManager schedule. A manual sync is run against a local HTTP server.
 * WorkManager is set up with a synchronous executor before each test. node() scrolls the first
 * scrollable container to a label before finding it, and await() pumps the main looper while
 * background work finishes. Stored values are always read back through a fresh Repository, so they
 * reflect what was saved rather than what the screen shows.
 */
package io.github.alterex.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpServer
import io.github.alterex.R
import io.github.alterex.data.Repository
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RulesPageTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun initWork() = WorkManagerTestInitHelper.initializeTestWorkManager(
        compose.activity, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
    )

    private fun text(id: Int, vararg args: Any) = compose.activity.getString(id, *args)

    /**
     * Assumes the first node with a scroll-to-node action is the container that holds the label.
     * performScrollToNode fails the test if that container has no such node.
     */
    private fun node(label: String) = compose.run {
        onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(label))
        onNodeWithText(label)
    }

    /** Import, export and sync finish on the IO dispatcher and report through the main looper. */
    private fun await(done: () -> Boolean) = repeat(100) {
        if (done()) return
        Thread.sleep(20)
        // Idling after each sleep runs callbacks posted to the main thread, such as toasts and
        // state updates, that the background work queued.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun toast(expected: String) {
        await { ShadowToast.getTextOfLatestToast() == expected }
        // await never fails by itself, so this assert is what reports the actual toast text when
        // the expected one never came.
        assertEquals(expected, ShadowToast.getTextOfLatestToast())
    }

    /**
     * Matching on Role.Tab keeps tab clicks from landing on other nodes that show the same text.
     */
    private val tabRole = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    private fun openRules() = compose.onNode(hasText(text(R.string.rules)) and tabRole).performClick()

    /**
     * Clicks the button, takes the activity the click started for a result, and answers that
     * request with RESULT_OK and uri as data, as if the user had picked that file.
     */
    private fun pick(button: Int, uri: Uri) {
        node(text(button)).performClick()
        val shadow = shadowOf(compose.activity)
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun saveRules(rules: String) {
        node(text(R.string.enter_rules)).performTextInput(rules)
        node(text(R.string.save)).performClick()
    }

    @Test
    fun savedRulesDecideTheTest() {
        openRules()
        // "/(/" does not compile as a regex, so saving is refused with a toast and the stored
        // custom rules stay the empty string.
        saveRules("/(/")
        toast(text(R.string.invalid_regex, "/(/"))
        assertEquals("", Repository(compose.activity).settings().customRules)

        // The rejected text is still in the field, so the field is found by that text and its
        // content replaced.
        node("/(/").performTextReplacement("spoiler")
        node(text(R.string.save)).performClick()
        assertEquals("spoiler", Repository(compose.activity).settings().customRules)

        // The text contains "Spoiler" with a capital S, so the expected match against the saved
        // rule "spoiler" shows that the check ignores case.
        node(text(R.string.reply_or_tweet_text)).performTextInput("big Spoiler ahead")
        node(text(R.string.check_for_a_match)).performClick()
        node(text(R.string.will_be_filtered_n, text(R.string.category_custom), "spoiler")).assertExists()
        node("big Spoiler ahead").performTextReplacement("nothing here")
        node(text(R.string.check_for_a_match)).performClick()
        node(text(R.string.will_be_kept_considering_the_main_switch)).assertExists()
    }

    @Test
    fun importRefusesOversizedFilesAndExportWritesSavedRules() {
        openRules()
        saveRules("spoiler")
        // The file holds 64,001 characters and must be refused with
        // file_exceeds_64_000_characters, leaving the saved rules untouched.
        val big = File.createTempFile("big", ".txt").apply { writeText("x".repeat(64_001)) }
        pick(R.string.import_rules, Uri.fromFile(big))
        toast(text(R.string.import_failed, text(R.string.file_exceeds_64_000_characters)))
        node("spoiler").assertExists()

        // Imports here go to the allowlist. The export below still writes the custom rules, as the
        // expected "spoiler" and custom_rules_exported show.
        compose.onNode(hasText(text(R.string.allowlist)) and tabRole).performClick()
        pick(R.string.import_rules, Uri.fromFile(File.createTempFile("rules", ".txt").apply { writeText("imported") }))
        // The import finishes in the background, so the test waits until the imported text is on
        // screen.
        await { compose.onAllNodesWithText("imported").fetchSemanticsNodes().isNotEmpty() }
        node("imported").assertExists()

        val out = ByteArrayOutputStream()
        val target = Uri.parse("content://documents/rules.txt")
        // Robolectric hands this in-memory stream to whoever opens target for writing, which
        // captures the exported bytes for the assertion.
        shadowOf(compose.activity.contentResolver).registerOutputStream(target, out)
        pick(R.string.export_rules, target)
        toast(text(R.string.custom_rules_exported))
        assertEquals("spoiler", out.toString())
    }

    @Test
    fun cloudSwitchSchedulesThePeriodicSyncAndSyncStoresRules() {
        val work = WorkManager.getInstance(compose.activity)
        // The unique work name the app schedules under. single() fails the test if there is no
        // entry or more than one.
        fun state() = work.getWorkInfosForUniqueWork("alterex-cloud-rules").get().single().state
        openRules()
        node(text(R.string.not_synced_using_bundled_rules)).assertExists()
        // The switch starts on. The first click turns it off, and no work state is checked then.
        // The second click turns it on and enqueues the periodic work. The third click turns it
        // off and cancels that work.
        for ((on, expected) in listOf(false to null, true to WorkInfo.State.ENQUEUED, false to WorkInfo.State.CANCELLED)) {
            node(text(R.string.use_cloud_rules)).performClick()
            compose.waitForIdle()
            assertEquals(on, Repository(compose.activity).settings().cloudEnabled)
            if (expected != null) assertEquals(expected, state())
        }

        // Port 0 lets the system choose a free port, which the URL below reads back from
        // server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/rules.txt") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write("cloudword\n".toByteArray()) }
        }
        server.start()
        // Points the sync at the local server by writing cloud_url into the "alterex" preferences.
        // commit writes synchronously, so the value is stored before the click.
        compose.activity.getSharedPreferences("alterex", 0).edit()
            .putString("cloud_url", "http://127.0.0.1:${server.address.port}/rules.txt").commit()
        node(text(R.string.sync)).performClick()
        toast(text(R.string.cloud_rules_updated))
        // The server is only stopped after the success toast, which is expected once the fetched
        // rules have been stored.
        server.stop(0)
        assertEquals("cloudword\n", Repository(compose.activity).cloudRules())
        compose.onNodeWithText(text(R.string.not_synced_using_bundled_rules)).assertDoesNotExist()
    }
}
