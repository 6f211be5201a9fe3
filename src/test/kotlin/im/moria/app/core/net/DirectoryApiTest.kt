/*
 * Checks how DirectoryApi builds requests and reads replies, using a fake transport and an HTTP
 * function that records each call, plus one real loopback exchange through httpRequest. The
 * transport is a dynamic proxy that answers only address and signPersonal, so any other transport
 * call fails the test. The HTTP lambda stores method, URL, headers and body in sent and returns
 * whatever reply holds, and each step sets reply before calling the API.
 */
package im.moria.app.core.net

import com.sun.net.httpserver.HttpServer
import im.moria.app.core.CallServerException
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DirectoryApiTest {
    /**
     * One captured request as the API passed it to the HTTP function.
     */
    private class Sent(val method: String, val url: String, val headers: Map<String, String>, val body: String?)

    private val sent = mutableListOf<Sent>()
    private var reply = HttpResponse(200, "")

    /** A transport whose address is 0xME and whose signature is "sig:" plus the signed text. */
    @Suppress("UNCHECKED_CAST")
    private val transport = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(NetTransport::class.java)) { _, m, args ->
        when (m.name) {
            "address" -> "0xME"
            "signPersonal" -> (args[1] as (String?, String?) -> Unit)("sig:" + args[0], null)
            else -> error("unexpected ${m.name}")
        }
    } as NetTransport

    private val api = DirectoryApi("https://api.chat.example/", transport) { method, url, headers, body ->
        sent += Sent(method, url, headers, body)
        reply
    }

    /**
     * The signed text is "moria api v1", then the method with path and query, then the timestamp
     * header value, then the SHA-256 hex of the body (of the empty string when there is none),
     * joined by newlines.
     */
    private fun expectSigned(s: Sent, line: String) {
        val ts = s.headers.getValue("x-moria-timestamp")
        assertEquals("0xME", s.headers["x-moria-address"])
        assertEquals("sig:moria api v1\n$line\n$ts\n${sha256Hex(s.body ?: "")}", s.headers["x-moria-signature"])
        assertEquals("application/json", s.headers["content-type"])
    }

    @Test
    fun signedRequestsCarryAddressTimestampAndSignatureOverTheCanonicalForm() = runTest {
        reply = HttpResponse(204, "")
        assertTrue(api.claimHandle("Ann", "inbox1"))
        sent.last().let {
            assertEquals("POST https://api.chat.example/v1/handles", "${it.method} ${it.url}")
            assertEquals("""{"handle":"Ann","inboxId":"inbox1"}""", it.body)
            expectSigned(it, "POST /v1/handles")
        }
        reply = HttpResponse(200, "[]")
        // A GET with no body is still signed, over the path including its query string.
        assertEquals(emptyList(), api.pendingJoins())
        expectSigned(sent.last(), "GET /v1/joins?status=pending")

        reply = HttpResponse(200, """{"inboxId":"inbox1"}""")
        // Resolving a handle lowercases it in the URL and sends no signature.
        assertEquals("inbox1", api.resolveHandle("ANN"))
        assertEquals("https://api.chat.example/v1/handles/ann", sent.last().url)
        assertNull(sent.last().headers["x-moria-signature"])

        reply = HttpResponse(200, """{"handles":2}""")
        var signedByNewKey = ""
        // The new key signs text naming the old and new addresses in lowercase plus the request's
        // timestamp; passkeysRemoved reads as 0 when the reply omits it.
        val rotated = api.rotateAccount("0xNEW") { signedByNewKey = it; "newsig" }!!
        assertEquals(2 to 0, rotated.handles to rotated.passkeysRemoved)
        val ts = sent.last().headers.getValue("x-moria-timestamp")
        assertEquals("moria account rotate v1\n0xme\n0xnew\n$ts", signedByNewKey)
        assertEquals("""{"newAddress":"0xnew","signature":"newsig"}""", sent.last().body)
    }

    @Test
    fun repliesAreReadByTheirStatusAndFields() = runTest {
        // The null in skills is dropped, the handle is lowercased, and card keeps its raw JSON.
        reply = HttpResponse(200, """{"inboxId":"i1","profile":{"bio":"hi","kind":"agent","skills":["a",null],"card":{"x":1}}}""")
        val info = api.lookup("Bot")!!
        assertEquals(listOf("bot", "i1", "hi", "agent"), listOf(info.handle, info.inboxId, info.profile?.bio, info.profile?.kind))
        assertEquals(listOf("a"), info.profile?.skills)
        assertEquals("""{"x":1}""", info.card.toString())
        // A reply without inboxId means no match.
        reply = HttpResponse(200, """{"profile":{}}""")
        assertNull(api.lookup("bot"))

        reply = HttpResponse(200, """{"id":"e1","token":"t1"}""")
        // Only status 201 counts as a created enrolment; 200 with the same body gives null.
        assertNull(api.createEnrollment("p"))
        reply = HttpResponse(201, """{"id":"e1","token":"t1"}""")
        assertEquals("e1" to "t1", api.createEnrollment("p"))

        reply = HttpResponse(200, """[{"handle":"chess","inboxId":"i2","profile":{"bio":"plays"}}]""")
        // The query is trimmed and its inner space is percent-encoded as %20.
        assertEquals(listOf("chess"), api.publicAgents("  chess bot ").map { it.handle })
        assertEquals("https://api.chat.example/v1/agents?q=chess%20bot", sent.last().url)

        reply = HttpResponse(200, "")
        // ring succeeds only on 202; 200 counts as refused.
        assertFalse(api.ring("c1", "audio", listOf("0xA")))
        reply = HttpResponse(202, "")
        assertTrue(api.ring("c1", "audio", listOf("0xA")))
        // takeLink reads 202 as Pending and 200 with a box as Box.
        assertEquals(DirectoryApi.Taken.Pending, api.takeLink("l1", "tok"))
        reply = HttpResponse(200, """{"box":"sealed"}""")
        assertEquals("sealed", (api.takeLink("l1", "tok") as DirectoryApi.Taken.Box).box)

        reply = HttpResponse(200, """{"url":"wss://sfu","token":"jwt"}""")
        assertEquals("wss://sfu", api.callToken("c1").url)
        // Status 429 becomes a CallServerException carrying a message meant for the user.
        reply = HttpResponse(429, "")
        val e = assertFailsWith<CallServerException> { api.callToken("c1") }
        assertEquals("Too many calls from this account just now. Try again in a while.", e.message)
        reply = HttpResponse(200, """{"calls":true}""")
        assertTrue(api.callsAvailable())
    }

    @Test
    fun aPatchLeavesTheAppAsPatchWithItsHeadersAndBody() = runTest {
        // A loopback server on a free port echoes method, address header and body with status 409,
        // so the test shows httpRequest sends PATCH with its headers and body and still reads a
        // non-2xx body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/v1/handles/ann") { ex ->
            val seen = "${ex.requestMethod} ${ex.requestHeaders.getFirst("x-moria-address")} " +
                ex.requestBody.readBytes().toString(Charsets.UTF_8)
            ex.sendResponseHeaders(409, 0)
            ex.responseBody.use { it.write(seen.toByteArray()) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/v1/handles/ann"
            val res = httpRequest("PATCH", url, mapOf("x-moria-address" to "0xME"), """{"profile":{}}""")
            assertEquals(409, res.status)
            assertEquals("""PATCH 0xME {"profile":{}}""", res.body)
        } finally {
            // stop(0) shuts the server down without waiting for exchanges to finish.
            server.stop(0)
        }
    }
}
