/*
 * Exercises MediaDownload end to end against a local HTTPS server that answers for the CDN host
 * names. setUp makes a self-signed certificate for both hosts and installs it as the process-wide
 * HTTPS socket factory. It then registers DownloadsStandIn under the MediaStore authority, routes
 * writes to Downloads row 1 into the saved buffer, and sets up a synchronous WorkManager; tearDown
 * stops the server and restores the old factory. download enqueues a request, checks that a repeat
 * is refused, lets the worker run and returns its status, which the tests compare with the
 * provider's rows and the saved bytes.
 */
package io.github.alterex.download

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.provider.MediaStore.Downloads
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import io.github.alterex.hook.MediaContentVideo
import io.github.alterex.hook.MediaMenuTargets
import io.github.alterex.hook.SspAdLocator
import io.github.alterex.hook.VideoVariant
import io.github.alterex.hook.downloadMedia
import io.github.alterex.hook.mediaSchema
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowToast

/** Device stand-in: MediaStore's Downloads rows in memory; a row's file is a stream the test registers. */
class DownloadsStandIn : ContentProvider() {
    /**
     * Rows are keyed by the id that insert hands out.
     */
    val rows = mutableMapOf<Long, ContentValues>()
    override fun onCreate() = true
    /**
     * The new id is the row count plus one, so a test's first insert gets id 1, the id whose
     * output stream setUp registers. The values are copied, so later edits by the caller don't
     * change the stored row.
     */
    override fun insert(uri: Uri, values: ContentValues?) = ContentUris.withAppendedId(uri, rows.size + 1L).also { rows[rows.size + 1L] = ContentValues(values) }
    /**
     * Merges the given values into an existing row and reports one updated row, or zero when the
     * id is unknown.
     */
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) =
        rows[ContentUris.parseId(uri)]?.let { it.putAll(values); 1 } ?: 0
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0
    /**
     * Returns no cursor, so the tests read rows from the map directly.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun getType(uri: Uri): String? = null
}

/** The CDN host names reach the server below through the JVM hosts file that surefire's argLine names. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MediaDownloadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val jpeg = byteArrayOf(-1, -40, -1, -32) + ByteArray(5000) { it.toByte() }
    private val mp4 = byteArrayOf(0, 0, 0, 24) + "ftypmp42".toByteArray() + ByteArray(3000) { it.toByte() }
    /**
     * Authority of the app's provider; the video test calls it for "status" and "delete".
     */
    private val bridge = Uri.parse("content://io.github.moduleauthor.alterex.bridge")
    /**
     * setDefaultSSLSocketFactory changes every later HttpsURLConnection in the JVM, so the
     * original is kept here and restored in tearDown.
     */
    private val defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
    private lateinit var server: HttpsServer
    private lateinit var store: DownloadsStandIn
    private val saved = ByteArrayOutputStream()

    @Before
    fun setUp() {
        // The temp file is deleted at once so that keytool creates the keystore at this path
        // instead of finding an empty file there.
        val keys = File.createTempFile("cdn", ".p12").apply { delete(); deleteOnExit() }
        // Runs the JDK's own keytool to make an EC key pair with a self-signed certificate valid
        // for two days. Its subject alternative names cover both CDN hosts, so host name checks
        // pass.
        val keytool = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", keys.path,
            "-storepass", "secret", "-alias", "cdn", "-keyalg", "EC", "-dname", "CN=twimg", "-validity", "2",
            "-ext", "SAN=dns:pbs.twimg.com,dns:video.twimg.com").inheritIO().start()
        // A non-zero exit means no keystore was written, so the test stops here instead of failing
        // later on load.
        assertEquals(0, keytool.waitFor())
        val keyStore = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, "secret".toCharArray()) } }
        // The one keystore supplies both the server's key and the client's trust anchors, so the
        // client accepts exactly this certificate.
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keyStore, "secret".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX").apply { init(keyStore) }.trustManagers, null)
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        // Listens on 443 because the tested URLs carry no port and so connect to the HTTPS
        // default.
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            // start.jpg answers 302 to photo.jpg with no body (length -1), and photo.jpg answers
            // the jpeg bytes as image/jpeg. Any other path, such as page.jpg, sends the same bytes
            // as text/html for the content-type check.
            createContext("/media/") { x ->
                val redirect = x.requestURI.path == "/media/start.jpg"
                if (redirect) x.responseHeaders.add("Location", "/media/photo.jpg")
                else x.responseHeaders.add("Content-Type", if (x.requestURI.path == "/media/photo.jpg") "image/jpeg" else "text/html")
                x.sendResponseHeaders(if (redirect) 302 else 200, if (redirect) -1 else jpeg.size.toLong())
                x.responseBody.use { if (!redirect) it.write(jpeg) }
            }
            // Every /vid/ path serves the mp4 bytes as video/mp4.
            createContext("/vid/") { x ->
                x.responseHeaders.add("Content-Type", "video/mp4")
                x.sendResponseHeaders(200, mp4.size.toLong())
                x.responseBody.use { it.write(mp4) }
            }
            start()
        }
        // Registered under authority "media", so inserts into Downloads.EXTERNAL_CONTENT_URI reach
        // this in-memory provider.
        store = Robolectric.setupContentProvider(DownloadsStandIn::class.java, "media")
        // Whatever the worker writes to the row with id 1 collects in saved, since the first
        // inserted row gets id 1.
        shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(Downloads.EXTERNAL_CONTENT_URI, 1), saved)
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun tearDown() {
        server.stop(0)
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
    }

    private fun download(url: String): Pair<String, Map<String, Any?>> {
        // requestId is the WorkManager UUID in string form, and it is parsed back below.
        val id = MediaDownload.enqueue(app, url, "111", "m1", "photo").requestId!!
        // A second identical request, made while the first still waits on its constraints, is
        // refused with this message.
        assertEquals("Already queued", MediaDownload.enqueue(app, url, "111", "m1", "photo").message)
        // Marking the constraints met lets the synchronous executor run the worker before this
        // returns, so status already reports the outcome.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(UUID.fromString(id))
        return id to MediaDownload.status(app, id)
    }

    @Test
    fun enqueueRefusesBadRequests() {
        // The scheme is checked as well as the media type: http fails even with a valid type, and
        // audio fails even on an https CDN URL.
        assertEquals("Only HTTPS CDN URLs are supported", MediaDownload.enqueue(app, "http://pbs.twimg.com/media/a.jpg", "1", "m", "photo").message)
        assertEquals("Unsupported media type", MediaDownload.enqueue(app, "https://pbs.twimg.com/media/a.jpg", "1", "m", "audio").message)
    }

    @Test
    fun redirectedPhotoIsSavedAndPublished() {
        // The start URL redirects, so success shows that the worker followed it to photo.jpg and
        // accepted image/jpeg.
        val (id, status) = download("https://pbs.twimg.com/media/start.jpg")
        assertEquals("SUCCEEDED", status["state"])
        val uri = Uri.parse(status["uri"] as String)
        val row = store.rows.getValue(ContentUris.parseId(uri))
        // The display name joins the prefix, the post id 111, the media id m1 and the work id.
        // IS_PENDING 0 means the row was published once the bytes were written.
        assertEquals(listOf("X_111_m1_$id.jpg", "Download/X/", 0), listOf(row.getAsString(Downloads.DISPLAY_NAME),
            row.getAsString(Downloads.RELATIVE_PATH), row.getAsInteger(Downloads.IS_PENDING)))
        assertArrayEquals(jpeg, saved.toByteArray())
    }

    @Test
    fun wrongContentTypeFailsWithoutEntry() {
        // page.jpg comes back as text/html, so the worker fails with this message and leaves no
        // row behind.
        val status = download("https://pbs.twimg.com/media/page.jpg").second
        assertEquals("FAILED" to "Unexpected media content type", status["state"] to status["message"])
        assertEquals(emptyMap<Long, ContentValues>(), store.rows)
    }

    @Test
    fun videoTappedInXIsSavedThroughTheBridge() {
        // X's side: the installed host, the media schema cached under its fingerprint, a menu callback holding a video.
        val apk = File(app.filesDir, "x.apk").apply { writeText("apk") }
        // Installing the host package with a real sourceDir lets SspAdLocator.identity compute the
        // fingerprint that the cached targets are stored under.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.twitter.android"
            applicationInfo = ApplicationInfo().apply { packageName = "com.twitter.android"; sourceDir = apk.path }
        })
        // Only the media schema is filled in, and every other menu target is null or empty.
        val targets = MediaMenuTargets(mediaSchema, emptyList(), null, null, null, null, null, null, null, null, null)
        app.getSharedPreferences("alterex_media_dexkit", 0).edit().putString("targets", JSONObject()
            .put("fingerprint", SspAdLocator.identity(app).first).put("targets", targets.toJson()).toString()).commit()
        val video = MediaContentVideo("v_1", listOf(VideoVariant("https://video.twimg.com/vid/1280/a.mp4", 2176000, "video/mp4")), 1234567890L)
        val loader = javaClass.classLoader!!

        // An object that is no known media model produces the no-media toast. The callback in the
        // next call returns the video instead.
        downloadMedia(app, loader, Any())
        assertEquals("No downloadable media found", ShadowToast.getTextOfLatestToast())
        downloadMedia(app, loader, { video })
        assertEquals("Queued for Download/X/", ShadowToast.getTextOfLatestToast())
        // The hook side enqueues under the tag "alterex-media-download", and single() asserts that
        // the two calls produced exactly one request.
        val id = WorkManager.getInstance(app).getWorkInfosByTag("alterex-media-download").get().single().id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)

        // Status is read through the bridge provider's "status" call, keyed by the work id.
        val status = app.contentResolver.call(bridge, "status", id.toString(), null)!!
        assertEquals("SUCCEEDED", status.getString("state"))
        val row = store.rows.getValue(ContentUris.parseId(Uri.parse(status.getString("uri"))))
        // Video names use the post identifier 1234567890 and the media id v_1 where the photo
        // test's names used 111 and m1.
        assertEquals("X_1234567890_v_1_$id.mp4" to "Download/X/", row.getAsString(Downloads.DISPLAY_NAME) to row.getAsString(Downloads.RELATIVE_PATH))
        assertArrayEquals(mp4, saved.toByteArray())
        // A "delete" call that names no id returns null.
        assertNull(app.contentResolver.call(bridge, "delete", null, null))
    }
}
