/*
 * Checks the two sealing schemes. Box seals a string with a key from boxKeyFor into text starting
 * with "enc1:", using a new nonce on each call. FileBox seals bytes with a nonce the caller
 * supplies and adds 16 bytes. Both return null instead of throwing when opening fails.
 */
package im.moria.app.core

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class BoxTest {
    private val key = boxKeyFor("11".repeat(32))
    private val otherKey = boxKeyFor("22".repeat(32))

    @Test
    fun boxSealsWithAFreshNonceAndOpensOnlyUnderItsKey() {
        val sealed = Box.seal(key, "hello")
        assertTrue(sealed.startsWith("enc1:"))
        // Sealing the same text twice gives different output, so the nonce differs per call.
        assertNotEquals(sealed, Box.seal(key, "hello"))
        assertEquals("hello", Box.open(key, sealed))
        assertNull(Box.open(otherKey, sealed))
        // Swaps the last two characters for a different pair; the altered message must not open.
        assertNull(Box.open(key, sealed.dropLast(2) + if (sealed.endsWith("AA")) "BB" else "AA"))
        // Text without the sealed form is refused rather than passed through.
        assertNull(Box.open(key, "hello"))
    }

    @Test
    fun fileBoxOpensOnlyWithTheSameKeyAndNonce() {
        val k = ByteArray(32) { it.toByte() }
        val nonce = ByteArray(12) { 7 }
        val plain = "file bytes".encodeToByteArray()
        val sealed = FileBox.seal(k, nonce, plain)
        // Sealed output is the plain size plus 16 bytes, here 10 + 16 = 26.
        assertEquals(plain.size + 16, sealed.size)
        assertContentEquals(plain, FileBox.open(k, nonce, sealed))
        assertNull(FileBox.open(ByteArray(32), nonce, sealed))
        assertNull(FileBox.open(k, ByteArray(12), sealed))
        // Pins sha256Hex to a fixed digest of "abc" as 64 lowercase hex characters.
        assertEquals(
            "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            FileBox.sha256Hex("abc".encodeToByteArray()),
        )
    }
}
