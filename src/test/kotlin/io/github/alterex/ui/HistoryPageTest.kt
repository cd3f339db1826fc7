/*
 * Drives MainActivity's History page with three stored block events: two custom-rule hits and one
 * event with no handle or rule. Before each test the custom rules and events are saved and the
 * History tab is opened. The tests then work the category filter, the search box, the allowlist
 * action on an author and clearing the history, checking both the UI and the Repository. node
 * scrolls the page's first scrollable list to a label before returning it, because items of a lazy
 * list outside the viewport are not composed.
 */
package io.github.alterex.ui

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.github.alterex.R
import io.github.alterex.core.Tweet
import io.github.alterex.data.Repository
import io.github.alterex.data.Settings
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HistoryPageTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val repository = Repository(app)
    private val spoiler = Tweet("9", "a spoiler", "", "spammer", false)

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    private fun node(label: String) = compose.run {
        // Fails here if no item with the label exists in the first scrollable list.
        onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(label))
        onNodeWithText(label)
    }

    private fun event(id: String, handle: String, reason: String, rule: String, category: String) =
        JSONObject().put("id", id).put("handle", handle).put("reason", reason).put("rule", rule).put("category", category)

    @Before
    fun openHistory() {
        // Cloud rules are off, so only these two custom rules decide matches.
        repository.saveSettings(Settings(customRules = "spoiler\ncrypto", cloudEnabled = false))
        val events = listOf(
            event("1", "@Spammer", "custom", "spoiler", "custom"),
            event("2", "", "推广广告", "", "推广"),
            event("3", "friend", "custom", "crypto", "custom"),
        )
        // The events go in as one marker report with no phase. The handle of event 1 is written
        // with an @, and event 2 has none.
        repository.reportMarker(JSONObject().put("events", JSONArray(events)))
        ActivityScenario.launch(MainActivity::class.java)
        // The label alone is not unique on screen, so the match also requires the Tab role.
        compose.onNode(
            hasText(text(R.string.history)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab),
        ).performClick()
    }

    @Test
    fun filterTabsAndSearchNarrowTheList() {
        node(text(R.string.history_today)).assertExists()
        // All three events are shown before any filter.
        node(text(R.string.history_showing, 3, 3)).assertExists()
        // The promoted category leaves only event 2, shown as a hidden-promoted row, so the
        // @Spammer row is gone.
        node(text(R.string.category_promoted)).performClick()
        node(text(R.string.history_promoted_hidden)).assertExists()
        compose.onNodeWithText("@Spammer").assertDoesNotExist()

        node(text(R.string.history_filter_all)).performClick()
        // Search ignores case: CRYPTO finds event 3 through its rule crypto, and that row shows
        // the handle with an @ added.
        node(text(R.string.history_search)).performTextInput("CRYPTO")
        node("@friend").assertExists()
        compose.onNodeWithText("@Spammer").assertDoesNotExist()
        compose.onNodeWithText(text(R.string.history_promoted_hidden)).assertDoesNotExist()

        // @nobody matches no event, and resetting the filters brings the full list back.
        compose.onNode(hasSetTextAction()).performTextReplacement("@nobody")
        node(text(R.string.history_no_matches)).assertExists()
        node(text(R.string.history_reset_filters)).performClick()
        node("@Spammer").assertExists()
    }

    @Test
    fun allowlistingKeepsTheAuthorAndClearEmptiesTheHistory() {
        assertNotNull(repository.engine().match(spoiler))
        node(text(R.string.history_promoted_hidden)).performClick()
        node(text(R.string.history_promoted_policy)).assertExists()
        // The promoted row opens a policy note and offers no allowlist action.
        compose.onNodeWithText(text(R.string.add_to_allowlist)).assertDoesNotExist()

        node("@Spammer").performClick()
        node(text(R.string.add_to_allowlist)).performClick()
        assertEquals(text(R.string.added_to_allowlist), ShadowToast.getTextOfLatestToast())
        // The allowlist stores the handle lowercased and without the @, and the engine then passes
        // the author's tweets.
        assertNull(repository.engine().match(spoiler))
        // A second add finds the author already present and leaves the allowlist with a single
        // entry.
        node(text(R.string.add_to_allowlist)).performClick()
        assertEquals(text(R.string.already_allowlisted), ShadowToast.getTextOfLatestToast())
        assertEquals("spammer", repository.settings().allowlist)

        // A shown status notification follows the cleared count.
        repository.setFluidCloud(true)
        // With the setting on, refresh posts the status notification, so exactly one shown
        // notification exists to check after clearing.
        StatusNotifications.refresh(app)
        node(text(R.string.clear_local_history)).performClick()
        // Clearing only happens once the confirm dialog's clear button is pressed.
        compose.onNodeWithText(text(R.string.clear)).performClick()
        node(text(R.string.no_block_history_yet)).assertExists()
        assertEquals(0L, repository.blockedTotal())
        val live = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The notification text is the blocked-total label followed by " · 0".
        assertEquals(text(R.string.blocked_total) + " · 0", live.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }
}
