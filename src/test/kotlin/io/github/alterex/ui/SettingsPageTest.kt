/*
 * Robolectric tests of the settings tab. They cover hiding the launcher icon through a component
 * alias, enabling fluid cloud only after the notification permission is granted, switching the
 * language to Chinese, and sharing a zip of logs through the FileProvider. Every test opens the
 * settings tab in @Before. row() scrolls a row into view before it is used. Results are read back
 * from PackageManager, a fresh Repository, the shadow notification manager and the shared zip file
 * itself.
 */
package io.github.alterex.ui

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import io.github.alterex.R
import io.github.alterex.data.Repository
import java.io.File
import java.util.Locale
import java.util.zip.ZipInputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsPageTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun text(id: Int) = compose.activity.getString(id)

    private fun tab(label: String) = compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    /**
     * performScrollTo needs a scrollable ancestor. It returns the node, so callers can click it
     * straight away.
     */
    private fun row(id: Int) = compose.onNodeWithText(text(id)).performScrollTo()

    @Before
    fun openSettings() {
        tab(text(R.string.settings)).performClick()
    }

    @Test
    fun hidingTheLauncherIconDisablesTheAlias() {
        // The first click disables the alias. The second click returns it to DEFAULT rather than
        // ENABLED, so the manifest's own setting applies again.
        row(R.string.hide_launcher_icon).performClick()
        val alias = ComponentName(app, "io.github.alterex.ui.LauncherAlias")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(alias))
        row(R.string.hide_launcher_icon).performClick()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.packageManager.getComponentEnabledSetting(alias))
    }

    @Test
    fun fluidCloudWaitsForTheNotificationPermission() {
        // The click only requests POST_NOTIFICATIONS. The setting stays off until a permission
        // result is delivered.
        row(R.string.native_super_island_fluid_cloud).performClick()
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        compose.waitForIdle()
        assertFalse(Repository(app).fluidCloud())

        // The permission is granted in the shadow first, so any check made while handling the
        // result finds it granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.runOnUiThread {
            // Robolectric records the permission request but never answers it, so the result is
            // handed to the activity here on the UI thread.
            @Suppress("DEPRECATION")
            compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        compose.waitForIdle()
        assertTrue(Repository(app).fluidCloud())
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // Once fluid cloud turns on, exactly one notification is expected to be posted.
        assertEquals(1, notifications.size)
    }

    @Test
    fun chineseAppliesAfterTheRecreate() {
        // Scrolled by the row below, so the bottom bar does not cover the tabs.
        row(R.string.appearance)
        // Picking this tab is expected to store "zh" and recreate the activity in Chinese.
        tab("中文").performClick()
        compose.waitForIdle()
        assertEquals("zh", Repository(app).language())
        // Resolves the settings label under a Chinese configuration. The next line checks that it
        // differs from the default label, so finding that tab really proves the recreate happened.
        val chinese = app.createConfigurationContext(Configuration().apply { setLocale(Locale.CHINESE) }).getString(R.string.settings)
        assertNotEquals(app.getString(R.string.settings), chinese)
        tab(chinese).assertIsDisplayed()
    }

    @Test
    fun sharedLogArchiveHoldsTheDiagnostics() {
        // FileProvider keeps its roots per process, but each test has its own cache folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        // A stored hook marker gives diagnostics.json a known pid, 4321, to assert on.
        Repository(app).reportHookMarker(JSONObject().put("phase", "hook@x").put("pid", 4321))
        row(R.string.log_export).performClick()
        // The export runs in the background, and waitUntil allows up to 5 s for the share button
        // to appear.
        compose.waitUntil(5000) { compose.onAllNodesWithText(text(R.string.share_logs)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text(R.string.share_logs)).performClick()

        // The share goes through a chooser. Its EXTRA_INTENT holds the actual send intent, which
        // carries the zip URI in EXTRA_STREAM.
        val chooser = shadowOf(app).nextStartedActivity
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("io.github.moduleauthor.alterex.fileprovider", uri.authority)
        // report_paths names the cache folder "logs".
        val entries = ZipInputStream(File(app.cacheDir, uri.path!!.removePrefix("/logs/")).inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes().decodeToString() }
        }
        assertEquals(4321, JSONObject(entries.getValue("diagnostics.json")).getInt("pid"))
        // With no activation recorded, the entry holds the JSON text null.
        assertEquals("null", entries["activation.json"])
    }
}
