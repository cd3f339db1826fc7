/*
 * UI tests of MainActivity's main screen under Robolectric with native graphics, so views really
 * draw and screenshots hold pixels. tab finds a bottom-bar cell by label and role, click scrolls
 * to a row and fires its click action, and openSettingsRow combines the two for Settings pages.
 * The tests cover the start screen and a PNG of it, switching pages by tap and by dragging the
 * bar's indicator, and the dark colour mode surviving a recreate. They also cover the display
 * scale dialog's 80 to 110 range and the About page's links.
 */
package io.github.alterex.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.core.view.WindowCompat
import io.github.alterex.R
import io.github.alterex.data.Repository
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int) = compose.activity.getString(id)

    /** A bottom-bar cell: the tab carrying [id]'s label. */
    private fun tab(id: Int) = compose.onNode(
        hasText(text(id)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab),
    )

    /** Scrolls the screen's list to [id]'s row and clicks it (by its action: the floating bar may cover it). */
    private fun click(id: Int) {
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text(id)))
        compose.onNodeWithText(text(id)).performSemanticsAction(SemanticsActions.OnClick)
        // Waits so the page change or dialog the click starts has settled before the next lookup.
        compose.waitForIdle()
    }

    private fun openSettingsRow(id: Int) {
        tab(R.string.settings).performClick()
        click(id)
    }

    /**
     * Waits for idle so the frame is current, then draws the decor view into an ARGB bitmap of its
     * size on the UI thread.
     */
    private fun screenshot(): Bitmap {
        compose.waitForIdle()
        val decor = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { decor.draw(Canvas(bitmap)) }
        return bitmap
    }

    @Test
    fun start() {
        compose.onNodeWithText(text(R.string.local_filtering)).assertIsDisplayed()
        for (label in listOf(R.string.overview, R.string.rules, R.string.history, R.string.settings)) {
            tab(label).assertIsDisplayed()
        }
        val out = File("target/alterex-start.png")
        out.outputStream().use { screenshot().compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A non-empty file shows that encoding the drawn bitmap produced output.
        assertTrue(out.length() > 0)
    }

    @Test
    fun bottomBarSwitchesPagesByTapAndDrag() {
        tab(R.string.rules).performClick()
        compose.onNodeWithText(text(R.string.one_keyword_or_regular_expression_i_per)).assertIsDisplayed()
        // Liquid glass (on by default): the indicator, now over the rules tab, is dragged to history.
        val from = tab(R.string.rules).fetchSemanticsNode().boundsInRoot.center
        val to = tab(R.string.history).fetchSemanticsNode().boundsInRoot.center
        // A 400 ms swipe on the root from the rules cell to the history cell drags the indicator
        // across, and the history page's empty text then shows.
        compose.onAllNodes(isRoot())[0].performTouchInput { swipe(from, to, 400) }
        compose.onNodeWithText(text(R.string.no_block_history_yet)).assertIsDisplayed()
        tab(R.string.overview).performClick()
        compose.onNodeWithText(text(R.string.local_filtering)).assertIsDisplayed()
    }

    @Test
    fun darkColourModeAppliesAfterRestart() {
        openSettingsRow(R.string.appearance)
        click(R.string.dark)
        // Recreating the activity checks that the choice is stored and read back on start.
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
        // Dark is stored as colour mode 2.
        assertEquals(2, Repository(compose.activity).colorMode())
        val window = compose.activity.window
        // Status bar icons are not in light mode, matching a dark background.
        assertFalse(WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars)
        // The dark scheme's surface fills the screen's edge beside the cards.
        val pixel = screenshot().let { it.getPixel(1, it.height / 2) }
        assertTrue(Color.red(pixel) < 0x40 && Color.green(pixel) < 0x40 && Color.blue(pixel) < 0x40)
    }

    @Test
    fun scaleDialogAcceptsOnly80To110() {
        openSettingsRow(R.string.appearance)
        click(R.string.display_scale)
        // 79 is below the 80 minimum, so OK is disabled.
        compose.onNode(hasSetTextAction()).performTextReplacement("79")
        compose.onNodeWithText(text(R.string.ok)).assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextReplacement("105")
        compose.onNodeWithText(text(R.string.ok)).assertIsEnabled().performClick()
        compose.waitForIdle()
        // 105 is stored as the factor 1.05, and the row then shows 105%.
        assertEquals(1.05f, Repository(compose.activity).appearance().scale, 0.0001f)
        compose.onNodeWithText("105%").assertIsDisplayed()
    }

    @Test
    fun aboutLinkOpensInBrowserOrSaysNoAppCan() {
        openSettingsRow(R.string.about)
        click(R.string.source_github)
        // The source row starts an ACTION_VIEW intent for the project page.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://github.com/moduleauthor/alterex", started.dataString)

        // With activity checking on, starting an intent that no activity resolves fails, and the
        // app shows a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        click(R.string.official_github_release_server)
        assertEquals(text(R.string.no_app_available_to_open_this_link), ShadowToast.getTextOfLatestToast())

        // Back from the About page returns to the page that shows enable_filtering.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText(text(R.string.enable_filtering)).assertIsDisplayed()
    }
}
