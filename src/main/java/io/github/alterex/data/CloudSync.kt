package io.github.alterex.data

import io.github.alterex.core.RuleParser
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/** Downloads the cloud rules; they are stored only when the whole text arrived and parses. */
object CloudSync {
    private const val MAX_BYTES = 256 * 1024

    fun sync(repository: Repository): Result<Unit> = runCatching {
        val connection = URL(repository.cloudUrl()).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        try {
            check(connection.responseCode == HttpURLConnection.HTTP_OK) { "HTTP ${connection.responseCode}" }
            val bytes = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    bytes.write(buffer, 0, read)
                    check(bytes.size() <= MAX_BYTES) { "rules exceed $MAX_BYTES bytes" }
                }
            }
            val text = bytes.toString(Charsets.UTF_8.name())
            RuleParser.parse(text)
            repository.saveCloudRules(text, System.currentTimeMillis())
        } finally {
            connection.disconnect()
        }
    }
}
