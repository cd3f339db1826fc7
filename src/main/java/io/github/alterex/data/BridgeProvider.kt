package io.github.alterex.data

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import androidx.core.os.bundleOf
import io.github.alterex.download.MediaDownload

/**
 * Hands the settings the hook in X reads to X (which BridgeVisibility grants read access), and
 * queues the media X asks to save ("download"), answering its progress ("status").
 */
class BridgeProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        if (uri != SETTINGS) return null
        val settings = Repository(context!!).settings()
        return MatrixCursor(arrayOf("enabled", "blockPromoted")).apply {
            addRow(arrayOf(if (settings.enabled) 1 else 0, if (settings.blockPromoted) 1 else 0))
        }
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? = when (method) {
        "download" -> MediaDownload.enqueue(
            context!!,
            extras?.getString("url").orEmpty(),
            extras?.getString("tweetId").orEmpty(),
            extras?.getString("mediaId").orEmpty(),
            extras?.getString("type").orEmpty(),
        ).let { bundleOf("queued" to it.queued, "requestId" to it.requestId, "message" to it.message) }
        "status" -> bundleOf(*MediaDownload.status(context!!, arg.orEmpty()).toList().toTypedArray())
        else -> null
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        val SETTINGS: Uri = Uri.parse("content://io.github.moduleauthor.alterex.bridge/settings")
    }
}
