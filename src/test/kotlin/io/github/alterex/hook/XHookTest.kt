/*
 * Loads XHook into the test process as if into the host app and checks the SSP ad hooks. Classes
 * of the host's shape are declared here, and their DexKit descriptors are cached in preferences
 * under the installed host's fingerprint. handleLoadPackage and the hooked Application onCreate
 * then install the hooks. Calling each hooked method shows it now turns ads off, and the
 * repository records the dropped slot and a diagnostics report.
 */
package io.github.alterex.hook

import android.app.Application
import android.app.Instrumentation
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.callbacks.XC_LoadPackage
import io.github.alterex.data.Repository
import io.github.alterex.ui.HistoryFilter
import io.github.alterex.ui.historyRecords
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.luckypray.dexkit.wrap.DexMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// X's classes, as small as the SSP hook needs them.
enum class SspMode { Disabled, ClientDriven }
/**
 * Unhooked, mode always answers ClientDriven and videoAds always answers true, so the Disabled and
 * false seen below come from the hooks.
 */
class SspPolicy { fun mode(flag: String) = SspMode.ClientDriven; fun videoAds() = true }
/**
 * id() is the accessor given in the targets, and its value ad-1 becomes the history record's id.
 */
class AdSlot(private val slotId: String) { fun id() = slotId }
/**
 * The constructor's items list is where AdSlot entries are removed.
 */
class TimelineState(val type: String, val items: List<Any>, val refresh: String, val top: Boolean, val bottom: Boolean)
fun toImmutable(items: Iterable<Any>): List<Any> = items.toList()

@RunWith(RobolectricTestRunner::class)
class XHookTest {
    @Test
    fun sspHookBlocksAdSlotsInX() {
        val app = RuntimeEnvironment.getApplication()
        val apk = File(app.filesDir, "x.apk").apply { writeText("apk") }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.twitter.android"
            applicationInfo = ApplicationInfo().apply { packageName = "com.twitter.android"; sourceDir = apk.path }
        })
        val policy = SspPolicy::class.java.getMethod("mode", String::class.java)
        val gate = SspPolicy::class.java.getMethod("videoAds")
        val state = TimelineState::class.java.constructors.single()
        val freeze = Class.forName("io.github.alterex.hook.XHookTestKt").getMethod("toImmutable", Iterable::class.java)
        // Written out: DexKit 2.0.1's DexMethod(Constructor) garbles the parameter types.
        val ctor = "Lio/github/alterex/hook/TimelineState;-><init>(Ljava/lang/String;Ljava/util/List;Ljava/lang/String;ZZ)V"
        // Each target is a DexKit descriptor string built from the reflected member, except the
        // constructor, which is written out above.
        val targets = SspAdTargets(listOf(DexMethod(policy).toString()), listOf(DexMethod(gate).toString()), SspMode::class.java.name,
            AdSlot::class.java.name, listOf(ctor), DexMethod(freeze).toString(), DexMethod(AdSlot::class.java.getMethod("id")).toString())
        // Stored under the installed host's fingerprint, the key that the hook side reads this
        // cache by.
        app.getSharedPreferences("alterex_ssp_dexkit", 0).edit().putString("targets", JSONObject()
            .put("fingerprint", SspAdLocator.identity(app).first).put("targets", targets.toJson()).toString()).commit()

        XHook().handleLoadPackage(XC_LoadPackage.LoadPackageParam("com.twitter.android", javaClass.classLoader!!))
        val onCreate = Instrumentation::class.java.getMethod("callApplicationOnCreate", Application::class.java)
        // Invoking the hooked callApplicationOnCreate with the app comes before any ad method is
        // called.
        XposedBridge.invokeHooked(onCreate, Instrumentation(), app)

        assertEquals(SspMode.Disabled, XposedBridge.invokeHooked(policy, SspPolicy(), "android_x_lite_ssp_ads_enabled"))
        assertEquals(false, XposedBridge.invokeHooked(gate, SspPolicy()))
        // The AdSlot leaves the items while the post stays, and the dropped slot is reported.
        val timeline = XposedBridge.invokeHooked(state, null, "home", listOf("post", AdSlot("ad-1")), "idle", false, false)
        assertEquals(listOf("post"), (timeline as TimelineState).items)

        // Drains the main looper so that pending work has reached the repository before the
        // history is read.
        shadowOf(Looper.getMainLooper()).idle()
        val repository = Repository(app)
        val history = repository.history()
        val record = historyRecords(List(history.length()) { history.getJSONObject(it) }).single()
        assertEquals("ad-1" to HistoryFilter.VideoAds, record.id to record.kind)
        val report = repository.diagnostics()
        // One slot was blocked. The other two values are the report's status string and hook count
        // after setup.
        assertEquals(listOf("active:3/cache", 4, 1L), listOf(report.getString("sspAds"), report.getInt("hooks"), report.getLong("sspBlocked")))
    }
}
