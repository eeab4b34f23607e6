/*
 * Exercises HttpConnector against an in-process HTTP server bound to a free loopback port,
 * checking status and body for GET and POST, the 400 result for a URL that cannot be parsed,
 * downloads to a string and to a folder, and HTTPS trust and issuer checks. The serve extension
 * installs one handler that records the X-Token header into the shared token field and echoes the
 * method and request body, so a test can assert both the connector's result and what the server
 * received. The server starts while the test instance is being built, and @After stops it; JUnit
 * builds a new instance for each test. The HTTPS test builds its own server from a keystore it
 * generates, and sets the trust-store system properties only inside try, clearing them in finally.
 */
package com.caltavia.ttplugins.core.common.httpconnector

import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

@RunWith(RobolectricTestRunner::class)
class HttpConnectorTest {
    /**
     * Gives each test an empty directory that is deleted afterwards; it serves as the download
     * folder and holds the generated keystore.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * The last X-Token request header seen by the handler, or null when the request had none.
     */
    private var token: String? = null

    /**
     * Answers 304 on /nm, 404 on /gone, 9000 bytes of UTF-8 on /utf, else "METHOD:request body": with 500 on /err,
     * cut off mid-stream on /cut, and with 200 elsewhere.
     */
    private fun <S : HttpServer> S.serve(): S = apply {
        // One context at the root catches every path; the branching on the path happens below.
        createContext("/") { ex ->
            token = ex.requestHeaders.getFirst("X-Token")
            // This is built on every request, even for paths that never send it, so the request
            // body is always read in full before any response starts; a bodiless GET gives "GET:".
            val body = "${ex.requestMethod}:${ex.requestBody.readBytes().decodeToString()}".toByteArray()
            // The path excludes the query string, so /f.txt?v=1 falls through to the plain 200
            // branch.
            when (ex.requestURI.path) {
                "/nm" -> ex.sendResponseHeaders(304, -1)
                "/gone" -> ex.sendResponseHeaders(404, -1)
                "/err" -> { ex.sendResponseHeaders(500, body.size.toLong()); ex.responseBody.write(body) }
                "/utf" -> "€".repeat(3000).toByteArray().let { ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.write(it) }
                "/cut" -> { ex.sendResponseHeaders(200, 0); ex.responseBody.write(body); ex.responseBody.flush(); throw IOException("cut") }
                else -> { ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body) }
            }
            // The /cut branch throws before reaching this line, so its response, begun as chunked
            // by the 0 length, ends without its final chunk.
            ex.close()
        }
        start()
    }
    /**
     * Port 0 lets the OS choose a free port, which is read back on the next line.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).serve()
    /**
     * Has no scheme, so each test decides whether to prepend one and thereby exercises the
     * connector's scheme handling.
     */
    private val host = "127.0.0.1:${server.address.port}"
    /**
     * The HTTPS test uses true, and its comment says that connector switches URLs to https; this
     * one talks to the plain server above.
     */
    private val http = HttpConnector(false)

    @After fun stop() = server.stop(0)

    @Test fun getAndPostReturnCodeAndBodyWhateverTheGivenScheme() {
        http.getData(host + "/a", 2000, false).let { assertEquals(200, it.first); assertEquals("GET:", it.second) }
        http.postData("https://$host/a", "{\"k\":\"é\"}", 2000, false)
            .let { assertEquals(200, it.first); assertEquals("POST:{\"k\":\"é\"}", it.second) }
    }

    @Test fun errorStatusComesBackWithItsBody() {
        // A 500 still returns the echoed body, and a 404 sent with no body (-1) comes back as an
        // empty string.
        assertEquals(Pair(500, "GET:"), http.getData("$host/err", 2000, false).let { Pair(it.first, it.second) })
        assertEquals(Pair(500, "POST:x"), http.postData("$host/err", "x", 2000, false).let { Pair(it.first, it.second) })
        assertEquals(Pair(404, ""), http.getData("$host/gone", 2000, false).let { Pair(it.first, it.second) })
    }

    @Test fun badUrlGives400WithTheMessage() {
        // The expected text comes from java.net.URL itself for the same bad port, so the test
        // holds whatever wording the JDK uses, and it shows the connector parses the scheme-less
        // URL as http.
        val message = runCatching { URL("http://127.0.0.1:x/a") }.exceptionOrNull()!!.message
        http.getData("127.0.0.1:x/a", 2000, false).let { assertEquals(400, it.first); assertEquals(message, it.second) }
        http.postData("127.0.0.1:x/a", "", 2000, false).let { assertEquals(400, it.first); assertEquals(message, it.second) }
    }

    @Test fun downloadToStringGivesBodyOnlyOn200() {
        // The single-argument overload returns the body only on 200; the 304 and the 404 both give
        // null.
        assertEquals("GET:", http.startDownload("http://$host/a"))
        assertNull(http.startDownload("http://$host/nm"))
        assertNull(http.startDownload("http://$host/gone"))
        // 3000 three-byte characters make 9000 bytes, and 4096 is not a multiple of 3, so the
        // first read boundary splits a character and the decoder has to carry the leftover bytes
        // into the next read.
        assertEquals("€".repeat(3000), http.startDownload("http://$host/utf")) // characters cross the 4 KB reads
    }

    @Test fun downloadToFolderWritesFileOn200() {
        val dir = tmp.root
        // Registers one free, available block for the folder, enough for the connector's
        // free-space check to accept these short bodies.
        ShadowStatFs.registerStats(dir, 1, 1, 1)
        // The folder overload names the file after the URL path with the query dropped, giving
        // f.txt.
        assertTrue(http.startDownload("http://$host/f.txt?v=1", dir.path, false))
        assertEquals("GET:", File(dir, "f.txt").readText())
        assertTrue(http.startDownload("http://$host/g.txt?v=1", dir.path, mapOf("X-Token" to "t"), false))
        assertEquals("t", token)
        assertTrue(File(dir, "g.txt?v=1").exists()) // this overload keeps the query
        // A 304 counts as success (true) but writes nothing, as the next line checks.
        assertTrue(http.downloadToFile("http://$host/nm", "${dir.path}/nm", null, false, 2000))
        assertFalse(File(dir, "nm").exists())
        assertFalse(http.downloadToFile("http://$host/gone", "${dir.path}/gone", null, false, 2000))
        // With zero blocks reported, the download is refused before any file appears at the target
        // path.
        ShadowStatFs.registerStats(dir, 0, 0, 0) // no room for the body
        assertFalse(http.downloadToFile("http://$host/h", "${dir.path}/h", null, false, 2000))
        assertFalse(File(dir, "h").exists())
        File(dir, "c").writeText("old") // a download cut off keeps the earlier copy
        // The handler throws after the first bytes, so the transfer fails; the assertion below
        // expects the old file untouched and no c.part file left behind.
        assertFalse(http.downloadToFile("http://$host/cut", "${dir.path}/c", null, false, 2000))
        assertEquals(listOf("old", false), listOf(File(dir, "c").readText(), File(dir, "c.part").exists()))
    }

    @Test fun httpsNeedsTrustedChainAndAmazonIssuerWhenVerifying() {
        val ks = File(tmp.root, "ks.p12")
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", ks.path,
            "-storepass", "secret", "-alias", "s", "-keyalg", "EC", "-dname", "CN=Local Test", "-ext", "SAN=ip:127.0.0.1")
            .inheritIO().start().waitFor()
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(KeyStore.getInstance(ks, "secret".toCharArray()), "secret".toCharArray()) }
        // Null trust managers and random source leave the defaults in place; the server only
        // presents its key and does not check clients.
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            .apply { httpsConfigurator = HttpsConfigurator(tls) }.serve()
        val url = "http://127.0.0.1:${https.address.port}/a" // the https connector switches it to https
        // Pointing the JVM default trust store at the same self-signed keystore makes its
        // certificate trusted once these properties are set.
        val props = mapOf("javax.net.ssl.trustStore" to ks.path, "javax.net.ssl.trustStorePassword" to "secret")
        try {
            val connector = HttpConnector(true)
            // The properties are not set yet, so the self-signed chain is rejected and the
            // connector reports 400.
            assertEquals(400, connector.getData(url, 2000, false).first) // chain not trusted
            props.forEach { (k, v) -> System.setProperty(k, v) }
            assertEquals(200, connector.getData(url, 2000, false).first)
            // Passing true adds an issuer check that the certificate issued as CN=Local Test
            // fails, so the same request now gets 400.
            assertEquals(400, connector.getData(url, 2000, true).first) // issuer without "amazon"
        } finally {
            // Clearing the properties keeps later tests in the same JVM from inheriting this trust
            // store.
            props.keys.forEach { System.clearProperty(it) }
            https.stop(0)
        }
    }
}
