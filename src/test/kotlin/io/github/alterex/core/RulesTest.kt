/*
 * Robolectric tests for the rule engine and parser. They save Settings through a real Repository,
 * build an engine from it, and check either the preview text a user would see or the RuleHit
 * values from engine.match. Validation tests compare exact localized error strings, so any change
 * to those resources must be mirrored here.
 */
package io.github.alterex.core

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import io.github.alterex.R
import io.github.alterex.data.Repository
import io.github.alterex.data.Settings
import io.github.alterex.ui.UiState
import io.github.alterex.ui.resolvePreviewResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val repository = Repository(context)

    /**
     * runBlocking waits for resolvePreviewResult to finish, after which the text it wrote into the
     * result state is returned. The engine is taken from the repository at call time, so settings
     * must be saved before calling preview.
     */
    private fun preview(text: String, name: String = "", handle: String = "someone", reply: Boolean = false): String {
        val result = mutableStateOf("")
        runBlocking {
            resolvePreviewResult(
                context.resources, UiState(engine = repository.engine()), mutableStateOf(text), mutableStateOf(name),
                mutableStateOf(handle), mutableStateOf(reply), context, result,
            )
        }
        return result.value
    }

    /**
     * Builds the expected filtered message from the category's label and the rule text exactly as
     * it was written.
     */
    private fun filtered(reason: Int, rule: String) =
        context.getString(R.string.will_be_filtered_n, context.getString(reason), rule)

    @Test
    fun previewMatchesKeywordAndRegexRules() {
        repository.saveSettings(Settings(customRules = "spam\n/^buy \\d+/i", cloudEnabled = false))
        assertEquals(filtered(R.string.category_custom, "spam"), preview("Some SPAM here"))
        assertEquals(filtered(R.string.category_custom, "/^buy \\d+/i"), preview("BUY 5 now"))
        val kept = context.getString(R.string.will_be_kept_considering_the_main_switch)
        assertEquals(kept, preview("I want to buy 5"))
        assertEquals(kept, preview("nothing to see"))
    }

    @Test
    fun bundledRulesApplyUntilTheFirstSync() {
        // No settings are saved in this test, so only the bundled rules apply. "crypto giveaway"
        // matches in general despite the different case.
        assertEquals(filtered(R.string.category_general, "crypto giveaway"), preview("Huge Crypto Giveaway today"))
    }

    @Test
    fun allowlistRepliesOnlyAndAuthorNames() {
        repository.saveSettings(Settings(customRules = "spam", allowlist = "@Friend\n", repliesOnly = true, cloudEnabled = false))
        val engine = repository.engine()
        // Tweet 1 gives no hit although its text is spam; its fourth field " @FRIEND" differs from
        // the allowlist entry @Friend only in case and a leading space.
        assertNull(engine.match(Tweet("1", "spam", "", " @FRIEND", true)))
        // With repliesOnly set, tweet 2, which has false as its last field, is not matched, while
        // tweet 3 with true is.
        assertNull(engine.match(Tweet("2", "spam", "", "other", false)))
        assertEquals(RuleHit("custom", "spam"), engine.match(Tweet("3", "spam", "", "other", true)))
        // Spam that appears only in the "Spam Bot" field gives no hit until matchNames is on.
        // After that, the same tweet hits with category username.
        assertNull(engine.match(Tweet("4", "hello", "Spam Bot", "other", true)))

        repository.saveSettings(repository.settings().copy(matchNames = true))
        assertEquals(RuleHit("username", "spam"), repository.engine().match(Tweet("4", "hello", "Spam Bot", "other", true)))
    }

    @Test
    fun faultyRulesAreRefusedWithTheirMessage() {
        val resources = context.resources
        assertNull(RuleParser.validate("ok\n/fine/i", resources))
        // An unbalanced bracket and an unknown flag q are both reported as invalid_regex, with the
        // whole rule quoted.
        assertEquals(resources.getString(R.string.invalid_regex, "/[a/i"), RuleParser.validate("ok\n/[a/i", resources))
        assertEquals(resources.getString(R.string.invalid_regex, "/a/q"), RuleParser.validate("/a/q", resources))
        // An over-long rule is quoted in the error by its first 40 characters plus an ellipsis.
        assertEquals(
            resources.getString(R.string.rule_too_long, "x".repeat(40) + "…"),
            RuleParser.validate("x".repeat(RuleParser.MAX_RULE + 1), resources),
        )
        // Each "word\n" is 5 characters, so MAX_TEXT / 5 + 1 repetitions always exceed MAX_TEXT,
        // even though every single rule is short.
        assertEquals(
            resources.getString(R.string.rules_too_large),
            RuleParser.validate("word\n".repeat(RuleParser.MAX_TEXT / 5 + 1), resources),
        )
    }
}
