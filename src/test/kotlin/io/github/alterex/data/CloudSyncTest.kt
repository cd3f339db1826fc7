/*
 * Checks that a cloud rule sync from a local HTTP server stores the fetched text, stamps the sync
 * time and feeds the rules to the matching engine. It also checks that a fetch which fails, or a
 * rule file the sync refuses, leaves both the stored text and the time as they were. Each sync
 * first writes the server URL into shared preferences and then calls CloudSync.sync, so the URL
 * must be committed before that call.
 */
package io.github.alterex.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import io.github.alterex.core.RuleHit
import io.github.alterex.core.Tweet
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val repository = Repository(context)
    /**
     * Port 0 lets the OS pick a free port, which is read back through server.address.port. Any
     * path without a context here, such as /missing.txt, gets a 404 from the server.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        mapOf("/rules.txt" to "[hate]\nbadword\n", "/broken.txt" to "/[a/\n").forEach { (path, body) ->
            createContext(path) { exchange ->
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
        }
        start()
    }

    @After
    fun stop() = server.stop(0)

    private fun syncFrom(path: String): Result<Unit> {
        // commit() writes synchronously, so CloudSync.sync already sees the new URL when it reads
        // the preferences.
        context.getSharedPreferences("alterex", 0).edit()
            .putString("cloud_url", "http://127.0.0.1:${server.address.port}$path").commit()
        return CloudSync.sync(repository)
    }

    @Test
    fun syncStoresRulesAndFailuresKeepThem() {
        assertTrue(syncFrom("/rules.txt").isSuccess)
        assertEquals("[hate]\nbadword\n", repository.cloudRules())
        val synced = repository.lastSync()
        assertTrue(synced > 0)
        // The synced section and keyword reach the engine: text containing badword hits rule
        // badword in section hate.
        assertEquals(RuleHit("hate", "badword"), repository.engine().match(Tweet("1", "a badword", "", "x", false)))

        for (path in listOf("/missing.txt", "/broken.txt")) {
            assertTrue(syncFrom(path).isFailure)
            assertEquals("[hate]\nbadword\n", repository.cloudRules())
            assertEquals(synced, repository.lastSync())
        }
    }
}
