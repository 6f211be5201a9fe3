/*
 * Hashes byte values 0..255 through MessageDigest and returns two lowercase hex digits per digest
 * byte.
 */
package im.moria.app.core

import java.security.MessageDigest

/** SHA-256 over a byte list, hex-encoded, via the JVM security provider. */
fun sha256HexOfBytes(bytes: List<Int>): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val bs = ByteArray(bytes.size) { bytes[it].toByte() }
    return digest.digest(bs).joinToString("") { "%02x".format(it) }
}
