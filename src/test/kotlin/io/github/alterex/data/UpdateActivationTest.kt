/*
 * Follows an app update end to end. The package-replaced broadcast starts a discovery scan through
 * WorkManager, and the scan's failure is stored in UpdateActivationStore. MainActivity then shows
 * a result dialog: its retry button issues a fresh token and enqueues work under it, and its close
 * button marks the record dismissed. The synchronous executor runs work inline, but the broadcast
 * still has to be delivered on the main looper, which is why the test polls.
 */
package io.github.alterex.data

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import io.github.alterex.R
import io.github.alterex.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateActivationTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun replacedPackageScansToFailedAndTheDialogRetriesWithANewToken() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // A SynchronousExecutor makes enqueued workers run on the calling thread, so no background
        // pool has to be awaited.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val store = UpdateActivationStore(app)

        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        // Waits up to ten seconds, idling the main looper every 20 ms, so a slow scan fails the
        // assert below instead of hanging the test.
        val deadline = System.currentTimeMillis() + 10_000
        while (store.read()?.phase != ActivationPhase.FAILED && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val failed = store.read()!!
        assertEquals(ActivationPhase.FAILED, failed.phase)
        // DexKit's native library cannot load here, so the scan reports its failure.
        assertTrue(failed.scan!!.optInt("success") < failed.scan!!.optInt("total"))

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(app.getString(R.string.update_result_title)).assertExists()
            compose.onNodeWithText(app.getString(R.string.update_scan_failed)).assertExists()
            compose.onNodeWithText(app.getString(R.string.update_activation_retry)).performClick()
            val retried = store.read()!!
            // A retry keeps everything before the last ':' of the token and changes only what
            // follows. For example, "p:1" becoming "p:2" would pass both asserts.
            assertNotEquals(failed.token, retried.token)
            assertEquals(failed.token.substringBeforeLast(':'), retried.token.substringBeforeLast(':'))
            // Exactly one unique work entry exists under the new token's name, so the retry
            // enqueued discovery once.
            val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("alterex-update-discovery:${retried.token}").get()
            assertEquals(1, work.size)

            // Scrolls to the close button before clicking it, since the dialog's content may place
            // it out of view.
            compose.onNodeWithText(app.getString(R.string.close)).performScrollTo().performClick()
            assertTrue(store.read()!!.dismissed)
            compose.onNodeWithText(app.getString(R.string.update_result_title)).assertDoesNotExist()
        }
    }
}
