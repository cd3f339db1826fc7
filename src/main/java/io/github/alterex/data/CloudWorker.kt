package io.github.alterex.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Syncs with the cloud in the background while cloud sync is enabled; a failed sync is retried.
class CloudWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * Disabled sync counts as success, so no retry is scheduled.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val repository = Repository(applicationContext)
        if (!repository.settings().cloudEnabled) return@withContext Result.success()
        val outcome = CloudSync.sync(repository)
        // A failed sync returns retry, so WorkManager runs it again after backoff.
        if (outcome.isSuccess) Result.success() else Result.retry()
    }

}
