/*
 * Desktop JDK versions of the network and platform helpers: blocking HttpURLConnection calls moved
 * onto the IO dispatcher, hex-encoded random bytes and SHA-256 digests, wall-clock time, and
 * logging to stderr. The two HTTP functions share one path: open the connection, set method,
 * timeouts and headers, write any body, then read the status code and the stream that fits it, and
 * return text or raw bytes with that code. HttpURLConnection refuses PATCH, so a PATCH text request
 * goes through the JDK's HttpClient with the same headers, body and timeouts.
 */
package im.moria.app.core.net

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.time.Duration
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun httpRequest(
    method: String,
    url: String,
    headers: Map<String, String>,
    body: String?
): HttpResponse = withContext(Dispatchers.IO) {
    if (method == "PATCH") {
        val request = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofMillis(15000))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
        headers.forEach { (k, v) -> request.header(k, v) }
        val client = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(8000)).build()
        val res = client.send(request.build(), java.net.http.HttpResponse.BodyHandlers.ofString(Charsets.UTF_8))
        return@withContext HttpResponse(res.statusCode(), res.body().orEmpty())
    }
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.requestMethod = method
    conn.connectTimeout = 8000
    conn.readTimeout = 15000
    headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
    if (body != null) {
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
    }
    val code = conn.responseCode
    // Codes of 400 and above put their body on the error stream, which may be null, so a failed
    // request still returns its body text, or an empty string, instead of throwing from
    // inputStream.
    val stream = if (code < 400) conn.inputStream else conn.errorStream
    val text = stream?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
    conn.disconnect()
    HttpResponse(code, text)
}

suspend fun httpBytes(
    method: String,
    url: String,
    headers: Map<String, String>,
    body: ByteArray?
): BytesResponse = withContext(Dispatchers.IO) {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.requestMethod = method
    conn.connectTimeout = 10000
    // Reads may wait up to 120 s here, against 15 s for text requests.
    conn.readTimeout = 120000
    headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
    if (body != null) {
        conn.doOutput = true
        // A fixed length lets the connection stream the known body size instead of buffering the
        // whole array first.
        conn.setFixedLengthStreamingMode(body.size)
        conn.outputStream.use { it.write(body) }
    }
    val code = conn.responseCode
    val stream = if (code < 400) conn.inputStream else conn.errorStream
    val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
    conn.disconnect()
    BytesResponse(code, bytes)
}

fun randomHex(n: Int): String {
    val b = ByteArray(n)
    SecureRandom().nextBytes(b)
    // Each byte becomes two lowercase hex digits, so randomHex(16) returns 32 characters.
    return b.joinToString("") { "%02x".format(it) }
}

fun sha256Hex(text: String): String {
    val md = MessageDigest.getInstance("SHA-256")
    return md.digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}

fun currentTimeMillis(): Long = System.currentTimeMillis()

fun logWarn(tag: String, message: String, error: Throwable? = null) {
    // The error's toString is added after a colon only when an error is given.
    System.err.println("$tag: $message${if (error != null) ": $error" else ""}")
}

fun logInfo(tag: String, message: String) {
    System.err.println("$tag: $message")
}

/** The HTTP call a [DirectoryApi] makes unless another is handed in. */
suspend fun defaultHttp(method: String, url: String, headers: Map<String, String>, body: String?): HttpResponse =
    httpRequest(method, url, headers, body)
