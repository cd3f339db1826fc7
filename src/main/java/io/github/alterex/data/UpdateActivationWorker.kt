/*
 * Runs the scan for a queued activation as background work, then records the outcome in the store.
 * It first checks that the stored token still matches and is running, marks the state SCANNING,
 * runs three locators and merges their reports. The merged result sets READY or FAILED unless the
 * work was stopped.
 */
package io.github.alterex.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import io.github.alterex.hook.DexKitLocator
import io.github.alterex.hook.MediaMenuLocator
import io.github.alterex.hook.SspAdLocator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class UpdateActivationWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork() = withContext(Dispatchers.IO) {
        // A missing or stale token ends with success, so the work is not retried.
        val token = inputData.getString("token") ?: return@withContext Result.success()
        val store = UpdateActivationStore(applicationContext)
        val current = store.read()
        if (current == null || current.token != token || !current.running) return@withContext Result.success()
        store.update(token) { it.copy(phase = ActivationPhase.SCANNING) }
        val scan = DexKitLocator.scan(applicationContext)
        val media = MediaMenuLocator.resolve(applicationContext).report
        val sspResolution = SspAdLocator.resolve(applicationContext)
        val ssp = sspResolution.report
        // Sums the locators' totals and successes; mode stays cache only if all three used cache.
        // Example: 10/10, 2/2 and 1/2 give total 13, success 12.
        val aggregate = scan.toJson().put("media", media).put("ssp", ssp)
            .put("total", scan.total + media.optInt("total") + ssp.optInt("total"))
            .put("success", scan.success + media.optInt("success") + ssp.optInt("success"))
            .put("mode", if (scan.mode == "cache" && media.optString("mode") == "cache" && ssp.optString("mode") == "cache") "cache" else "dexkit")
        // Throws if cancelled, and isStopped skips the write, so a stopped run leaves SCANNING in
        // place.
        coroutineContext.ensureActive()
        if (!isStopped) store.update(current.token) {
            it.copy(
                phase = if (aggregate.optInt("success") == aggregate.optInt("total")) ActivationPhase.READY else ActivationPhase.FAILED,
                scan = aggregate,
            )
        }
        Result.success()
    }
}
