package io.github.alterex.ui

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import io.github.alterex.R
import io.github.alterex.core.RuleParser

internal class ReadRulesText(
    private val context: Context,
    private val uri: Uri,
    private val resources: Resources,
) {
    suspend operator fun invoke(): String {
        val input = context.contentResolver.openInputStream(uri)!!
        return input.bufferedReader(Charsets.UTF_8).use { reader ->
            // Read one character past the limit so an oversized file can be detected
            val buffer = CharArray(RuleParser.MAX_TEXT + 1)
            var length = 0
            // A single read may return fewer characters than asked, so keep reading until end of
            // stream or the buffer is full.
            while (length < buffer.size) {
                val read = reader.read(buffer, length, buffer.size - length)
                if (read < 0) break
                length += read
            }
            // Past MAX_TEXT the buffer filled, so the file is over the limit. require
            // then throws IllegalArgumentException with the localized message.
            require(length <= RuleParser.MAX_TEXT) {
                resources.getString(R.string.file_exceeds_64_000_characters)
            }
            String(buffer, 0, length)
        }
    }
}
