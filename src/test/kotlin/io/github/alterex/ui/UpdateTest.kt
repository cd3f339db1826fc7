/*
 * Robolectric tests of update checks and downloads. A local HTTP server serves a release list and
 * an APK whose content and status each test can change. The release_url preference points the app
 * at that server. check() and download() call the view model on the UI thread and wait up to 5 s
 * for its checking or downloading flag to clear. The tests cover picking the newest release of the
 * chosen channel, installing with and without the install permission, dismissing a release by a
 * drag, refusing oversized or empty downloads, and version ordering.
 */
package io.github.alterex.ui

import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.ViewModelProvider
import com.sun.net.httpserver.HttpServer
import io.github.alterex.R
import io.github.alterex.data.InstallResult
import io.github.alterex.data.UpdateChannel
import io.github.alterex.data.Updater
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Port 0 picks a free port, and base reads it once the server is bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base get() = "http://127.0.0.1:${server.address.port}"
    /**
     * These fields are Volatile because the server's handler threads read them while the test
     * thread changes them between checks.
     */
    @Volatile private var releases = "[]"
    @Volatile private var status = 200
    /**
     * 3000 bytes, the same as the default asset size that release() lists.
     */
    @Volatile private var apk = ByteArray(3000) { it.toByte() }
    /**
     * Resolved through the activity's ViewModelProvider on every access, so it is always the
     * instance the screen is using.
     */
    private val vm get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]
    private val app get() = compose.activity.application

    @Before
    fun serve() {
        // The handlers read status, releases and apk on each request, so a test can change them
        // between checks.
        server.createContext("/releases") { it.sendResponseHeaders(status, 0); it.responseBody.use { out -> out.write(releases.toByteArray()) } }
        server.createContext("/app.apk") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(apk) } }
        server.start()
        // The check URL is stored before any check runs. commit writes it synchronously.
        app.getSharedPreferences("alterex", Context.MODE_PRIVATE).edit().putString("release_url", "$base/releases").commit()
    }

    @After
    fun stop() = server.stop(0)

    /**
     * Builds one release in the shape of the GitHub releases API, with a single asset pointing at
     * /app.apk and a listed size that defaults to the served APK's length.
     */
    private fun release(tag: String, prerelease: Boolean, size: Long = 3000) = JSONObject()
        .put("tag_name", tag).put("prerelease", prerelease).put("body", "Notes of $tag")
        .put("assets", JSONArray().put(JSONObject().put("browser_download_url", "$base/app.apk").put("size", size)))

    private fun check(vararg list: JSONObject) {
        // The release list must be in place before the check starts, because the handler reads it
        // on each request.
        releases = JSONArray(list.toList()).toString()
        compose.runOnUiThread { vm.checkForUpdates() }
        // Waits for checking to clear, which the tests rely on after both successful and failed
        // checks.
        compose.waitUntil(5_000) { !vm.state.value.update.checking }
    }

    private fun download() {
        compose.runOnUiThread { vm.downloadUpdate() }
        compose.waitUntil(5_000) { !vm.state.value.update.downloading }
    }

    @Test
    fun newerStableReleaseIsDownloadedInstalledAndDismissedByDraggingItsTitle() {
        // The beta is a prerelease and is skipped on the default channel. Of the stable releases,
        // v0.4.0 is the newest, and it is offered with its "v" dropped.
        check(release("v0.5.0-beta.1", true), release("v0.4.0", false), release("v0.3.0", false))
        val title = app.getString(R.string.new_version, "0.4.0")
        assertEquals(title, ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText(title).assertExists()
        compose.onNodeWithText("Notes of v0.4.0").assertExists()

        compose.onNodeWithText(app.getString(R.string.download_update)).performClick()
        // The click starts the download in the background, so the test waits for the downloaded
        // file to be set.
        compose.waitUntil(5_000) { vm.state.value.update.downloaded != null }
        assertArrayEquals(apk, vm.state.value.update.downloaded!!.readBytes())

        compose.onNodeWithText(app.getString(R.string.request_installation)).performClick()
        // Without the install permission, the button opens the unknown-app-sources settings page
        // instead of an installer.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        assertEquals(InstallResult.PermissionRequired, vm.installDownloaded())
        // Clears the recorded settings intent, so the next started activity read below is the
        // installer.
        shadowOf(app).clearNextStartedActivities()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(InstallResult.Started, vm.installDownloaded())
        // The installer receives the APK through the app's FileProvider authority.
        assertEquals("io.github.moduleauthor.alterex.fileprovider", shadowOf(app).nextStartedActivity.data!!.authority)

        // A short drag springs back; one past the threshold dismisses this version for good.
        compose.onNodeWithText(title).performTouchInput { swipeDown(startY = centerY, endY = centerY + 20f) }
        compose.waitForIdle()
        compose.onNodeWithText(title).assertExists()
        // Drag distances are in pixels: 20 stays under the dismiss threshold and 300 passes it.
        compose.onNodeWithText(title).performTouchInput { swipeDown(startY = centerY, endY = centerY + 300f) }
        compose.waitUntil(5_000) { compose.onAllNodesWithText(title).fetchSemanticsNodes().isEmpty() }
        // The dismissed version is stored without its leading "v".
        assertEquals("0.4.0", vm.repository.dismissedUpdate())
        // A new check that lists only the dismissed version must offer nothing.
        check(release("v0.4.0", false))
        assertNull(vm.state.value.update.release)
    }

    @Test
    fun onlyNewerReleasesOfTheChosenChannelAreOffered() {
        // On the stable channel, 0.3.4 and 0.3.5 are expected not to be newer than the installed
        // version, and rc.1 is a prerelease, so no release is offered.
        check(release("v0.3.4", false), release("v0.3.5", false), release("v0.9.0-rc.1", true))
        assertNull(vm.state.value.update.release)
        assertEquals(app.getString(R.string.you_are_up_to_date_for_this), ShadowToast.getTextOfLatestToast())

        // The channel change is also expected to be persisted in the repository.
        compose.runOnUiThread { vm.setUpdateChannel(UpdateChannel.PRERELEASE) }
        assertEquals(UpdateChannel.PRERELEASE, vm.repository.updateChannel())
        check(release("v0.3.4", false), release("v0.9.0-rc.1", true))
        assertEquals("0.9.0-rc.1", vm.state.value.update.release?.version)

        // A 500 response makes the check fail, and that failure must be reported with a toast.
        status = 500
        check()
        assertEquals(app.getString(R.string.unable_to_check_for_updates_try_again), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun oversizedOrEmptyDownloadsAreRefused() {
        // The listed size is one byte over Updater.MAX_APK_BYTES, while the served APK is still
        // 3000 bytes. The refusal therefore has to come from the listed size.
        check(release("v0.4.0", false, size = Updater.MAX_APK_BYTES + 1))
        download()
        assertEquals(app.getString(R.string.release_too_large), ShadowToast.getTextOfLatestToast())

        // The body is empty while the listed size stays 3000, so the refusal must come from the
        // bytes actually received.
        apk = ByteArray(0)
        check(release("v0.4.1", false))
        download()
        assertEquals(app.getString(R.string.download_empty), ShadowToast.getTextOfLatestToast())
        assertNull(vm.state.value.update.downloaded)
    }

    @Test
    fun versionsCompareByNumberAndAPreReleaseComesFirst() {
        // Each part compares as a number: "10" > "9", even though it sorts first as text.
        assertTrue(Updater.compareVersions("0.3.10", "0.3.9") > 0)
        // A prerelease sorts before the release with the same numbers.
        assertTrue(Updater.compareVersions("0.4.0-rc.1", "0.4.0") < 0)
        // Numeric parts inside the prerelease tag compare as numbers too.
        assertTrue(Updater.compareVersions("0.4.0-rc.10", "0.4.0-rc.9") > 0)
        // A leading "v" is ignored.
        assertEquals(0, Updater.compareVersions("v0.3.5", "0.3.5"))
    }
}
