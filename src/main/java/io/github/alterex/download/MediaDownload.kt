/*
 * Validates a media download request and schedules it as a WorkManager job that waits for a
 * network connection. The job's unique name comes from a hash of the ids and URL, so a repeat
 * request for the same media returns the unfinished job instead of adding another. enqueue reports
 * every outcome as a Result rather than throwing, and status reads back the job's state and output
 * as a map.
 */
package io.github.alterex.download

import android.content.Context
import android.os.Build
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.UUID
import java.util.concurrent.TimeUnit

object MediaDownload {
  /**
   * queued is true both for a newly added job and for an unfinished one found under the same name;
   * requestId is the id string that status accepts.
   */
  data class Result(val queued: Boolean, val requestId: String?, val message: String)

  /**
   * Locking the object makes the lookup-then-enqueue sequence atomic within this process, so two
   * concurrent calls cannot both see no existing job.
   */
  @Synchronized
  fun enqueue(
    context: Context,
    url: String,
    tweetId: String,
    mediaId: String,
    type: String,
  ): Result {
    /**
     * Below Android 10 nothing is validated or queued.
     */
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      return Result(
        false,
        null,
        "Android 10 or later is required to save to Download/X without storage permission",
      )
    }
    return runCatching {
        // Each check throws IllegalArgumentException on failure, and its message becomes the
        // Result message.
        val kind = MediaDownloadPolicy.kind(type)
        MediaDownloadPolicy.validateUrl(url, kind)
        MediaDownloadPolicy.validateId(tweetId)
        MediaDownloadPolicy.validateId(mediaId)
        val manager = WorkManager.getInstance(context.applicationContext)
        // Identical tweetId, mediaId and url always produce the same name, while any change
        // produces a separate job.
        val uniqueName = "x-media:${MediaDownloadPolicy.key(url, tweetId, mediaId)}"
        // Reuse a pending or running job for the same media instead of queueing it twice
        val existing =
          manager.getWorkInfosForUniqueWork(uniqueName).get(3, TimeUnit.SECONDS).firstOrNull {
            !it.state.isFinished
          }
        if (existing != null) return Result(true, existing.id.toString(), "Already queued")
        val constraints =
          Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val request =
          OneTimeWorkRequestBuilder<MediaDownloadWorker>()
            .setConstraints(constraints)
            .setInputData(
              workDataOf("url" to url, "tweetId" to tweetId, "mediaId" to mediaId, "type" to type)
            )
            .addTag("alterex-media-download")
            .build()
        // KEEP leaves a job already under this name in place; the wait blocks for up to 5 seconds,
        // and a timeout is reported with the generic failure message.
        manager
          .enqueueUniqueWork(uniqueName, ExistingWorkPolicy.KEEP, request)
          .result
          .get(5, TimeUnit.SECONDS)
        Result(true, request.id.toString(), "Queued for Download/X/")
      }
      .getOrElse { error ->
        if (error !is Exception) throw error
        // Only IllegalArgumentException messages reach the caller, while timeouts and WorkManager
        // failures get a fixed text.
        Result(
          false,
          null,
          when (error) {
            is IllegalArgumentException -> error.message ?: "Invalid media request"
            else -> "Could not queue media download"
          },
        )
      }
  }

  /**
   * A malformed UUID, a timeout or an unknown id all yield an empty map.
   */
  fun status(context: Context, requestId: String): Map<String, Any?> = runCatching {
      val info =
        WorkManager.getInstance(context.applicationContext)
          .getWorkInfoById(UUID.fromString(requestId))
          .get(3, TimeUnit.SECONDS)
          ?: return emptyMap()
      // bytes and downloaded read as 0 and uri and message as null until the worker sets them.
      mapOf(
        "state" to info.state.name,
        "uri" to info.outputData.getString("uri"),
        "message" to info.outputData.getString("message"),
        "bytes" to info.outputData.getLong("bytes", 0L),
        "downloaded" to info.progress.getLong("downloaded", 0L),
      )
    }
    .getOrDefault(emptyMap())
}
