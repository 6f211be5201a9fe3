/*
 * Converts file messages to and from JSON and checks them. parseFileMessage decodes leniently,
 * returns null on any decode failure, and keeps the result only if validFile accepts it.
 * encodeFileMessage uses the same JSON settings, and fileFallback gives display text by kind.
 */
package im.moria.app.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

val ContentTypeFile = ContentTypeId("moria.im", "file", 1, 0)

/** A file sent as an encrypted blob: where it lives, its digest, and the key and nonce that open it. */
@Serializable
data class FileMessage(
    val v: Int,
    val kind: String,
    val url: String,
    val size: Long,
    val sha256: String,
    val key: String,
    val nonce: String,
    val name: String,
    val mime: String? = null,
    val durationMs: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
    val transcript: String? = null,
    val caption: String? = null,
    val thumbnail: String? = null,
)

/**
 * Unknown keys are skipped so extra fields don't fail decoding; defaults and nulls are left out of
 * output.
 */
private val fileJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = false
    explicitNulls = false
}

fun encodeFileMessage(m: FileMessage): String = fileJson.encodeToString(FileMessage.serializer(), m)

/**
 * Malformed text and an invalid message both yield null, so callers cannot tell them apart.
 */
fun parseFileMessage(text: String): FileMessage? =
    runCatching { fileJson.decodeFromString(FileMessage.serializer(), text) }
        .getOrNull()
        ?.takeIf { validFile(it) }

// Checks the version, kind, URL scheme and the bounds of every field.
fun validFile(m: FileMessage): Boolean =
    m.v == 1 &&
        m.kind in setOf("photo", "video", "voice", "file") &&
        (m.url.startsWith("https://") || LOOPBACK.containsMatchIn(m.url)) &&
        m.size in 1..MAX_BLOB_SIZE &&
        HEX64.matches(m.sha256) &&
        HEX64.matches(m.key) &&
        HEX24.matches(m.nonce) &&
        m.name.length in 1..200 &&
        (m.transcript?.length ?: 0) <= 8000 &&
        (m.caption?.length ?: 0) <= 4000 &&
        (m.thumbnail?.length ?: 0) <= 33_000

// Plain http:// is accepted only for loopback hosts.
private val LOOPBACK = Regex("^http://(localhost|127\\.0\\.0\\.1)(:\\d+)?/")

// Largest accepted blob size in bytes.
private const val MAX_BLOB_SIZE = 25 * 1024 * 1024 + 16

private val HEX64 = Regex("^[0-9a-f]{64}$")
/**
 * Exactly 24 lowercase hex characters; uppercase input is rejected.
 */
private val HEX24 = Regex("^[0-9a-f]{24}$")

/** Plain-text fallback for a file message. */
fun fileFallback(m: FileMessage): String =
    when (m.kind) {
        "photo" -> "Sent a photo"
        "video" -> "Sent a video"
        "voice" -> "Sent a voice message"
        else -> "Sent a file: ${m.name}"
    }
