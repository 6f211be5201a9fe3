/*
 * Encrypts and decrypts byte arrays with AES-GCM using a key and nonce supplied by the caller, and
 * hashes bytes to SHA-256 hex. Each call creates its own Cipher, so the object holds no shared
 * state.
 */
package im.moria.app.core

import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM sealing and opening, plus SHA-256 hex digests.
 */
object FileBox {
    /**
     * The output is the ciphertext with a 16-byte tag appended. The key must be 16, 24 or 32 bytes
     * long.
     */
    fun seal(key: ByteArray, nonce: ByteArray, plain: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        return c.doFinal(plain)
    }

    /**
     * Any failure, such as a tag mismatch caused by the wrong key, the wrong nonce or altered
     * data, returns null instead of throwing.
     */
    fun open(key: ByteArray, nonce: ByteArray, cipher: ByteArray): ByteArray? = try {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        c.doFinal(cipher)
    } catch (_: Throwable) {
        null
    }

    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).toHex()
}

/** Lowercase hex, two digits per byte. */
fun ByteArray.toHex(): String = toHexString()

/** Hex text (either case) to bytes; throws on an odd length or a non-hex digit. */
fun hexToBytes(hex: String): ByteArray = hex.hexToByteArray()
