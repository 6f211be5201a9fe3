/*
 * Validates a photo block from JSON, builds the exact text a photo signature covers, checks
 * downloaded bytes against the declared hash, and verifies that signature. parseAgentPhoto
 * produces the AgentPhoto that the other functions consume. photoBytesMatch checks the fetched
 * bytes. checkPhotoSig rebuilds the message with agentPhotoMessage, recovers the signer and looks
 * for it in the inbox's addresses. Hashing, recovery and address lookup are passed in as
 * functions.
 */
package im.moria.app.protocol

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 48 KiB is 49152 bytes, and photoBytesMatch rejects any larger download.
 */
const val MAX_AGENT_PHOTO_BYTES: Int = 48 * 1024

const val AGENT_PHOTO_SIZE: Int = 256

private const val MAX_PHOTO_URL = 300

private val PHOTO_URL = Regex("^https?://\\S+$")

/**
 * Only lowercase hex is accepted, so an uppercase hash fails parsing, and photoBytesMatch
 * lowercases the computed hash before comparing.
 */
private val SHA256_HEX = Regex("^[0-9a-f]{64}$")

/** Leading bytes every accepted JPEG must start with. */
private val JPEG_MAGIC = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte())

/** Validate a photo block; an invalid or absent photo yields null. */
fun parseAgentPhoto(el: JsonElement): AgentPhoto? {
    val o = el as? JsonObject ?: return null
    val url =
        (o["url"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?.takeIf { it.length <= MAX_PHOTO_URL && PHOTO_URL.matches(it) }
    val sha = (o["sha256"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { SHA256_HEX.matches(it) }
    return if (url != null && sha != null) AgentPhoto(url, sha) else null
}

/** The exact text psig signs: line-oriented, LF, no trailing newline. */
fun agentPhotoMessage(agentInboxId: String, photo: AgentPhoto): String =
    "moria agent photo v1\n$agentInboxId\n${photo.sha256}\n${photo.url}"

/** Checks the size cap, the JPEG magic and the sha256 of the fetched bytes. */
fun photoBytesMatch(
    photo: AgentPhoto,
    bytes: ByteArray,
    sha256Hex: (ByteArray) -> String,
): Boolean {
    // The length check runs before copyOfRange, so a buffer shorter than three bytes is rejected
    // instead of overrunning.
    if (bytes.size > MAX_AGENT_PHOTO_BYTES || bytes.size < JPEG_MAGIC.size
        || !bytes.copyOfRange(0, JPEG_MAGIC.size).contentEquals(JPEG_MAGIC)
    ) return false
    return sha256Hex(bytes).lowercase() == photo.sha256
}

/**
 * Check the optional psig over the card's photo. True only when the entry carries a photo block
 * AND a psig, and the inbox's current address list contains the recovered signer. Failures of
 * recovery or address lookup make the check false rather than throwing.
 */
suspend fun checkPhotoSig(
    entry: AgentEntry,
    agentInboxId: String,
    addressesOf: suspend (String) -> List<String>,
    recover: suspend (String, String) -> String,
): Boolean {
    val photo = entry.photo
    val psig = entry.psig
    if (photo == null || psig == null) return false
    val signer = runCatching { recover(agentPhotoMessage(agentInboxId, photo), psig) }.getOrNull() ?: return false
    // A failed lookup becomes an empty list, so the check returns false rather than throwing.
    val addresses = runCatching { addressesOf(agentInboxId) }.getOrDefault(emptyList())
    // The comparison ignores case, so mixed-case hex addresses still match the recovered signer.
    return addresses.any { it.equals(signer, ignoreCase = true) }
}
