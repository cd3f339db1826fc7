/*
 * Downloads one media file over HTTPS into the shared Download/X/ folder as a WorkManager job and
 * reports progress through WorkManager progress data and notifications. doWork checks the API
 * level, then download() first deals with any MediaStore row an earlier attempt recorded in
 * SharedPreferences under this work id. It then checks the inputs with MediaDownloadPolicy,
 * follows redirects by hand, checks the leading bytes and streams the body into a pending
 * MediaStore row, which it publishes by clearing IS_PENDING. The prefs record and pendingUri track
 * that row together: it is recorded before any byte is written and forgotten only once it is
 * published or deleted. checkRunning is called before each connection, before each chunk and once
 * more before publishing, to enforce cancellation and an overall time limit.
 */
package io.github.alterex.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.BufferedInputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection

class MediaDownloadWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {
    /**
     * Maps the work id string to the URI of the row still pending for it; writes use commit() so
     * the record is on disk before the code goes on.
     */
    private val prefs = context.getSharedPreferences("media_download_pending", Context.MODE_PRIVATE)

    /**
     * Read on every access, and only the first locale is consulted.
     */
    private val chinese: Boolean get() =
        applicationContext.resources.configuration.locales[0].language == "zh"

    private fun text(zh: String, en: String): String = if (chinese) zh else en

    override fun doWork(): Result {
        // MediaStore.Downloads, RELATIVE_PATH and IS_PENDING all need API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return Result.failure(Data.Builder().put("message", "Android 10 or later is required").build())
        }
        return download()
    }

    private fun download(): Result {
        val resolver = applicationContext.contentResolver
        val started = SystemClock.elapsedRealtime()
        var connection: HttpsURLConnection? = null
        var pendingUri: Uri? = null
        try {
            // An earlier attempt may have left an entry behind: report it if it was published, otherwise discard it.
            prefs.getString(id.toString(), null)?.let(Uri::parse)?.let { stalePending ->
                resolver.query(
                    stalePending,
                    arrayOf(MediaStore.Downloads.IS_PENDING, MediaStore.Downloads.SIZE),
                    null,
                    null,
                    null
                ).use { cursor ->
                    if (cursor?.moveToFirst() == true && cursor.getInt(0) == 0) {
                        // IS_PENDING 0 means the earlier attempt already published the file, so
                        // that attempt's URI and size are returned without downloading again.
                        prefs.edit().remove(id.toString()).commit()
                        return Result.success(Data.Builder()
                            .put("uri", stalePending.toString())
                            .put("bytes", cursor.getLong(1))
                            .put("message", "Saved to Download/X/")
                            .build())
                    }
                }
                // Reached when the row is still pending, the cursor is empty or the query returned
                // null; the delete count is not checked before the record is dropped.
                resolver.delete(stalePending, null, null)
                prefs.edit().remove(id.toString()).commit()
            }
            // IllegalArgumentException is not an IOException, so bad input fails at once instead
            // of retrying.
            val type = inputData.getString("type") ?: throw IllegalArgumentException("Missing media type")
            val kind = MediaDownloadPolicy.kind(type)
            val tweetId = MediaDownloadPolicy.validateId(inputData.getString("tweetId").orEmpty())
            val mediaId = MediaDownloadPolicy.validateId(inputData.getString("mediaId").orEmpty())
            val current = MediaDownloadPolicy.validateUrl(inputData.getString("url").orEmpty(), kind)
            var target = current
            var redirects = 0

            while (true) {
                checkRunning(started)
                connection = (target.toURL().openConnection() as HttpsURLConnection).apply {
                    // Redirects are handled here so that every Location goes through validateUrl
                    // before it is connected to.
                    instanceFollowRedirects = false
                    connectTimeout = 15_000
                    readTimeout = 30_000
                    // An unencoded body lets the byte count be compared with the Content-Length at
                    // the end.
                    setRequestProperty("Accept-Encoding", "identity")
                    setRequestProperty("User-Agent", "AlteRex-MediaDownload")
                }
                val status = connection.responseCode
                if (status in setOf(HttpsURLConnection.HTTP_MOVED_PERM, HttpsURLConnection.HTTP_MOVED_TEMP,
                        HttpsURLConnection.HTTP_SEE_OTHER, 307, 308)
                ) {
                    // Post-increment tests the old count: redirects seen as 0 to 4 are followed,
                    // so five are allowed and a sixth redirect response throws.
                    if (redirects++ >= 5) throw IllegalArgumentException("Too many media redirects")
                    val location = connection.getHeaderField("Location") ?: throw IOException("Missing redirect target")
                    // resolve handles relative targets, e.g. Location "/m/a.jpg" keeps the current
                    // scheme and host.
                    target = MediaDownloadPolicy.validateUrl(target.resolve(location).toASCIIString(), kind)
                    // Cleared before continuing so the next loop replaces it and finally does not
                    // act on a closed connection.
                    connection.disconnect()
                    connection = null
                    continue
                }
                // Any other status, including 206 or 304, is an IOException and so can be retried.
                if (status != HttpsURLConnection.HTTP_OK) throw IOException("Media server returned HTTP $status")

                val mime = MediaDownloadPolicy.contentType(connection.contentType, kind)
                // Is -1 when the length is unknown; the check below then passes, and the streaming
                // loop enforces the limit instead.
                val length = connection.contentLengthLong
                if (length > kind.maxBytes) throw IllegalArgumentException("Media exceeds download size limit")
                val extension = MediaDownloadPolicy.extension(mime)
                // Including the work id keeps names distinct between work requests for the same
                // media.
                val name = "X_${tweetId}_${mediaId}_$id.$extension"
                BufferedInputStream(connection.inputStream).use { input ->
                    val header = ByteArray(12)
                    var headerLength = 0
                    while (headerLength < header.size) {
                        val read = input.read(header, headerLength, header.size - headerLength)
                        if (read < 0) break
                        headerLength += read
                    }
                    MediaDownloadPolicy.verifyHeader(header, headerLength, mime)
                    // The row is created only after the header check, so a rejected response
                    // leaves nothing in MediaStore.
                    val values = ContentValues().apply {
                        put(MediaStore.Downloads.DISPLAY_NAME, name)
                        put(MediaStore.Downloads.MIME_TYPE, mime)
                        put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/X/")
                        put(MediaStore.Downloads.IS_PENDING, 1)
                        // Expires 86,400 seconds (one day) ahead, letting the system remove the
                        // pending row if no attempt cleans it up.
                        put(MediaStore.Downloads.DATE_EXPIRES, System.currentTimeMillis() / 1_000 + 86_400)
                    }
                    val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                        ?: throw IOException("Could not create Download/X file")
                    // Set before recording, so if the commit fails the finally block still deletes
                    // the row.
                    pendingUri = uri
                    if (!prefs.edit().putString(id.toString(), uri.toString()).commit()) {
                        throw IllegalArgumentException("Could not record pending download")
                    }
                    // The header bytes were already read and count toward the total and the limit.
                    var bytes = headerLength.toLong()
                    var updated = 0L
                    // A null stream becomes an IOException, which can be retried.
                    resolver.openOutputStream(uri, "w")?.use { output ->
                        output.write(header, 0, headerLength)
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            checkRunning(started)
                            val read = input.read(buffer)
                            if (read < 0) break
                            bytes += read
                            // Checked before the write, so an oversized chunk is never written.
                            if (bytes > kind.maxBytes) throw IllegalArgumentException("Media exceeds download size limit")
                            output.write(buffer, 0, read)
                            val now = SystemClock.elapsedRealtime()
                            // updated starts at 0, so the first chunk reports at once; after that,
                            // updates come at most once per second.
                            if (now - updated >= 1_000) {
                                updated = now
                                setProgressAsync(Data.Builder().put("downloaded", bytes).build())
                                notifyDownload(name, bytes, length)
                            }
                        }
                        output.flush()
                    } ?: throw IOException("Could not open Download/X file")
                    // Checked again so a stop during the last read is not published.
                    checkRunning(started)
                    // Only when the server gave a length, e.g. Content-Length 5,000 but the stream
                    // ends at 4,096 fails without retry.
                    if (length >= 0 && bytes != length) throw IllegalArgumentException("Incomplete media download")
                    val done = ContentValues().apply {
                        put(MediaStore.Downloads.IS_PENDING, 0)
                        putNull(MediaStore.Downloads.DATE_EXPIRES)
                    }
                    // Publishing clears the expiry too, so the file is kept; exactly one row must
                    // change.
                    if (resolver.update(uri, done, null, null) != 1) {
                        throw IllegalArgumentException("Could not publish media download")
                    }
                    // Cleared first so the finally block does not delete the published file.
                    pendingUri = null
                    prefs.edit().remove(id.toString()).commit()
                    notifyDownload(name, bytes, bytes, uri, mime)
                    return Result.success(Data.Builder().put("uri", uri.toString()).put("bytes", bytes)
                        .put("message", "Saved to Download/X/").build())
                }
            }
        } catch (error: Exception) {
            clearNotification()
            // The notification is already cleared; any error that happens while the worker is
            // stopped is reported as cancellation instead of failure.
            if (error is CancellationException || isStopped) throw CancellationException("Media download cancelled")
            // runAttemptCount starts at 0, so IOExceptions retry on attempts 0 and 1 and fail on
            // the third attempt.
            if (error is IOException && runAttemptCount < 2) return Result.retry()
            // Capped at 200 characters for the output data and notification text.
            val message = (error.message ?: "Media download failed").take(200)
            notifyFailure(message)
            return Result.failure(Data.Builder().put("message", message).build())
        } finally {
            // Runs after every return and catch; pendingUri is non-null only for an unpublished
            // row.
            connection?.disconnect()
            pendingUri?.let { uri ->
                runCatching { resolver.delete(uri, null, null) }.onSuccess {
                    prefs.edit().remove(id.toString()).commit()
                }
            }
        }
    }

    private fun checkRunning(started: Long) {
        if (isStopped) throw CancellationException("Media download cancelled")
        // 8 × 60,000 = 480,000 ms since download() began; this is an IOException, so a timeout may
        // be retried.
        if (SystemClock.elapsedRealtime() - started > 8 * 60_000L) throw IOException("Media download timed out")
    }

    private fun clearNotification() {
        // Uses the same tag and id 1 as both notify methods, so it removes whichever notification
        // is showing.
        applicationContext.getSystemService(NotificationManager::class.java)?.cancel(id.toString(), 1)
    }

    private fun notifyFailure(message: String) {
        // On API 33 and later, without the notification permission, the failure is reported only
        // through the result data.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && applicationContext.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        // Any notification error is swallowed so it cannot change the work result.
        runCatching {
            val manager = applicationContext.getSystemService(NotificationManager::class.java)!!
            manager.createNotificationChannel(NotificationChannel(
                "media_downloads",
                if (chinese) "媒体下载" else "Media downloads",
                NotificationManager.IMPORTANCE_LOW
            ))
            manager.notify(id.toString(), 1, Notification.Builder(applicationContext, "media_downloads")
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(if (chinese) "媒体下载失败" else "Media download failed")
                .setContentText(message)
                .setAutoCancel(true)
                .build())
        }
    }

    private fun notifyDownload(name: String, bytes: Long, total: Long, uri: Uri? = null, mime: String? = null) {
        // Same permission gate as notifyFailure; progress then goes only through setProgressAsync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && applicationContext.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        runCatching {
            val manager = applicationContext.getSystemService(NotificationManager::class.java)!!
            manager.createNotificationChannel(NotificationChannel(
                "media_downloads",
                if (chinese) "媒体下载" else "Media downloads",
                NotificationManager.IMPORTANCE_LOW
            ))
            // A null uri means a progress update, and the notification stays ongoing; a uri means
            // the finished file, and the notification can be dismissed.
            val builder = Notification.Builder(applicationContext, "media_downloads")
                .setSmallIcon(if (uri == null) android.R.drawable.stat_sys_download else android.R.drawable.stat_sys_download_done)
                .setContentTitle(if (uri == null)
                    text("正在下载媒体", "Downloading media")
                else text("已保存到 Download/X/", "Saved to Download/X/"))
                .setContentText(name)
                .setOnlyAlertOnce(true)
                .setOngoing(uri == null)
                .setAutoCancel(uri != null)
            if (uri == null) {
                // Percent of total, e.g. 2,500,000 of 10,000,000 bytes gives 25; an unknown total
                // (-1) shows an indeterminate bar.
                builder.setProgress(100, if (total > 0) (bytes * 100 / total).coerceAtMost(100).toInt() else 0, total <= 0)
            } else {
                // The read grant lets the viewing app open the MediaStore URI; the request code is
                // derived from the work id.
                val open = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                builder.setContentIntent(PendingIntent.getActivity(applicationContext, id.hashCode(), open,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            }
            manager.notify(id.toString(), 1, builder.build())
        }
    }
}
