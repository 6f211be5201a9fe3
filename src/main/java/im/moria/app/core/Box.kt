/*
 * Encrypts and decrypts strings with AES-GCM under a hex-encoded key, using the "enc1:"-prefixed
 * text form. seal draws a fresh random nonce on every call and puts it in front of the ciphertext
 * and tag. open splits those first 12 bytes back off as the nonce and lets GCM check the tag.
 *
 * Builds the JSON text of an invite and derives, from a recovery secret, the hex key that Box.seal
 * and Box.open take.
 */
package im.moria.app.core

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Sealed payload box:
 *
 *   key   : hex-encoded AES key, AES/GCM/NoPadding
 *   seal  : nonce(12)+CT+tag, URL-safe base64 without padding, prefixed "enc1:"
 *   tag   : 16-byte GCM tag appended to the ciphertext
 *
 * A value with the "enc1:" prefix is ciphertext; anything else is not a box.
 */
object Box {
    /**
     * Each pair of hex digits becomes one byte, so 64 hex characters give a 32-byte key; a non-hex
     * character makes parseInt throw.
     */
    private fun key(hex: String): SecretKeySpec =
        SecretKeySpec(
            hex.chunked(2).map { Integer.parseInt(it, 16).toByte() }.toByteArray(),
            "AES",
        )

    /** [keyHex] = hex AES key (see [boxKeyFor]). Random 12-byte nonce. */
    @OptIn(ExperimentalEncodingApi::class)
    fun seal(keyHex: String, plaintext: String): String {
        val nonce = ByteArray(12)
        SecureRandom().nextBytes(nonce)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key(keyHex), GCMParameterSpec(128, nonce))
        val out = c.doFinal(plaintext.encodeToByteArray())
        return "enc1:" + Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT)
            .encode(nonce + out)
    }

    /** Sealed string → plaintext, or null if not an "enc1:" box / bad key / bad tag. */
    @OptIn(ExperimentalEncodingApi::class)
    fun open(keyHex: String, sealed: String): String? {
        if (!sealed.startsWith("enc1:")) return null
        return runCatching {
            val raw = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT)
                .decode(sealed.removePrefix("enc1:"))
            // Data shorter than a 12-byte nonce plus a 16-byte tag cannot be a box; this return
            // leaves open with null before any decryption is tried.
            if (raw.size < 12 + 16) return null
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(
                Cipher.DECRYPT_MODE, key(keyHex),
                GCMParameterSpec(128, raw.copyOfRange(0, 12)),
            )
            // A wrong key or altered bytes fail the tag check and throw, and runCatching turns
            // that into null.
            c.doFinal(raw.copyOfRange(12, raw.size)).decodeToString()
        }.getOrNull()
    }
}

/**
 * Build the inner invite payload JSON: `role`, `groups` (the chosen chat ids
 * that are in [available], duplicates dropped, at least one), `project`, `emoji`.
 */
fun invitePayload(
    role: String,
    chosen: List<String>,
    available: Collection<String>,
    project: String,
    emoji: String,
): String {
    val valid = available.toSet()
    // Filtering keeps the order of chosen, so chosen [b, x, b, a] with available {a, b} gives [b,
    // a].
    val groups = chosen.filter { it in valid }.distinct()
    // Throws IllegalArgumentException when none of the chosen ids are available, which includes an
    // empty chosen list.
    require(groups.isNotEmpty()) { "Choose at least one chat." }
    return buildJsonObject {
        put("role", JsonPrimitive(role))
        put("groups", JsonArray(groups.map { JsonPrimitive(it) }))
        put("project", JsonPrimitive(project))
        put("emoji", JsonPrimitive(emoji))
    }.toString()
}

/**
 * The box key for a recovery secret [secretHex] — `sha256` of the
 * secret's raw bytes, as hex.
 */
fun boxKeyFor(secretHex: String): String =
    sha256HexOfBytes(secretHex.chunked(2).map { it.toInt(16) })
