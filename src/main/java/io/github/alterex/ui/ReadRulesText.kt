package io.github.alterex.ui

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import io.github.alterex.R

internal class ReadRulesText(
    private val context: Context,
    private val uri: Uri,
    private val resources: Resources,
) {
    suspend operator fun invoke(): String {
        val input = context.contentResolver.openInputStream(uri)!!
        return input.bufferedReader(Charsets.UTF_8).use { reader ->
            // Read one character past the limit so an oversized file can be detected
            val buffer = CharArray(64001)
            var length = 0
            // A single read may return fewer characters than asked, so keep reading until end of
            // stream or the buffer is full.
            while (length < buffer.size) {
                val read = reader.read(buffer, length, buffer.size - length)
                if (read < 0) break
                length += read
            }
            // A length of 64001 means the buffer filled, so the file is over the limit. require
            // then throws IllegalArgumentException with the localized message.
            require(length <= 64000) {
                resources.getString(R.string.file_exceeds_64_000_characters)
            }
            String(buffer, 0, length)
        }
    }
}
