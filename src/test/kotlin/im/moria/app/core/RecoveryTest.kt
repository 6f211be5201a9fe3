/*
 * Checks the recovery phrase code, which turns a 32-byte hex key into 24 words from the standard
 * English BIP39 list and back. The list itself is pinned by its size and a digest of the list
 * written one word per line. Conversions are checked with fixed keys, with messy pasted input
 * through parse, and by refusing altered phrases.
 */
package im.moria.app.core

import java.security.MessageDigest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class RecoveryTest {
    @Test
    fun wordListIsTheStandardEnglishList() {
        assertEquals(2048, BIP39_WORDS.size)
        // Joins every word with a trailing newline, so the digest covers the list as a file.
        val file = BIP39_WORDS.joinToString("") { "$it\n" }.encodeToByteArray()
        assertEquals(
            "2f5eed53a4727b4bf8880d8f3f199efc90e58503646d9ff8eff3a2ed3b24dbda",
            MessageDigest.getInstance("SHA-256").digest(file).toHex(),
        )
    }

    @Test
    fun keysAndWordsRoundTripWithTheStandardVectors() {
        // 24 words of 11 bits carry 264 bits: the 256-bit key plus 8 checksum bits, so the last
        // word also holds the checksum.
        assertEquals(List(23) { "abandon" } + "art", Recovery.wordsFromKey("00".repeat(32)))
        assertEquals(List(23) { "zoo" } + "vote", Recovery.wordsFromKey("ff".repeat(32)))
        val key = "0123456789abcdef".repeat(4)
        val words = Recovery.wordsFromKey(key)
        // The pasted phrase has a number prefix, commas, newlines, upper case and padding, all of
        // which parse must strip.
        val pasted = " 1. " + words.joinToString(",\n").uppercase() + " "
        assertEquals(key, Recovery.keyFromWords(Recovery.parse(pasted)))
    }

    @Test
    fun badChecksumUnknownWordsAndWrongCountAreRefused() {
        val words = Recovery.wordsFromKey("7f".repeat(32))
        assertEquals("title", words.last())
        // Changing the last word breaks the checksum, so the phrase is refused; "zoo" differs from
        // the real last word "title".
        assertNull(Recovery.keyFromWords(words.dropLast(1) + "zoo"))
        assertNull(Recovery.keyFromWords(words.dropLast(1) + "notaword"))
        // 23 words are refused for wrong length.
        assertNull(Recovery.keyFromWords(words.dropLast(1)))
    }
}
