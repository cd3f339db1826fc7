/*
 * Schedules one UpdateActivationWorker run after an app update, keyed by a token made of version
 * code, last update time and a random UUID. Each entry point reads the token held by
 * UpdateActivationStore and compares its prefix with the current install. Work is only queued
 * through enqueue, whose unique name per token stops duplicate runs.
 */
package io.github.alterex.data

import android.content.Context
import android.content.pm.PackageManager
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.WorkManager
import androidx.work.workDataOf
import io.github.alterex.BuildConfig
import java.util.UUID

object UpdateActivation {
    @Throws(PackageManager.NameNotFoundException::class)
    fun afterPackageReplaced(context: Context): Operation? {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val store = UpdateActivationStore(context)
        // Tokens are scoped to this build and the install's last update time.
        val prefix = "${BuildConfig.VERSION_CODE}:${packageInfo.lastUpdateTime}:"
        val state = store.read()
        if (state?.token?.startsWith(prefix) == true) {
            // For the same build and update, work is re-queued only while the state is still
            // running; KEEP makes this do nothing if that work already exists.
            return state.takeIf { it.running }?.token?.let { enqueue(context, it) }
        }
        val token = prefix + UUID.randomUUID()
        return if (store.begin(token)) enqueue(context, token) else null
    }

    fun retry(context: Context) {
        val store = UpdateActivationStore(context)
        val state = store.read() ?: return
        if (state.running) return
        // Keeps the version and update-time prefix and replaces only the UUID, so 42:1700:x
        // becomes 42:1700:<new UUID>.
        val token = state.token.substringBeforeLast(':') + ":" + UUID.randomUUID()
        if (store.begin(token)) enqueue(context, token)
    }

    fun recoverQueued(context: Context) {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val state = UpdateActivationStore(context).read()
        val prefix = "${BuildConfig.VERSION_CODE}:${packageInfo.lastUpdateTime}:"
        if (state?.token?.startsWith(prefix) == true) {
            if (state.running) enqueue(context, state.token)
        } else if (packageInfo.firstInstallTime != packageInfo.lastUpdateTime) {
            afterPackageReplaced(context)
        }
    }

    private fun enqueue(context: Context, token: String): Operation {
        val request = OneTimeWorkRequestBuilder<UpdateActivationWorker>()
            .setInputData(workDataOf("token" to token))
            .build()
        return WorkManager.getInstance(context).enqueueUniqueWork(
            "alterex-update-discovery:$token",
            ExistingWorkPolicy.KEEP,
            request
        )
    }
}
