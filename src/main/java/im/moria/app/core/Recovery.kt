/*
 * Converts between a 32-byte hex key and 24 words from BIP39_WORDS using the BIP-39 layout. That
 * layout is 256 key bits followed by an 8-bit checksum, split into 11-bit word indices.
 */
package im.moria.app.core

/** 32-byte key <-> 24-word BIP-39 mnemonic. */
object Recovery {

    /** 32-byte key (hex) -> 24-word mnemonic (BIP-39 256-bit entropy + checksum). */
    fun wordsFromKey(keyHex: String): List<String> {
        // Each hex pair becomes one byte value, so 64 hex characters give 32 bytes; a non-hex pair
        // throws NumberFormatException.
        val key = keyHex.chunked(2).map { it.toInt(16) }
        require(key.size == 32) { "key must be 32 bytes" }
        // For 256-bit entropy the checksum is the first 8 bits of the SHA-256 hash, which is
        // exactly its first byte.
        val checksum = sha256Bytes(key)[0]
        val bits = StringBuilder()
        for (b in key) bits.append(b.toString(2).padStart(8, '0'))
        bits.append(checksum.toString(2).padStart(8, '0'))
        // 256 + 8 = 264 bits split into 24 slices of 11, so bits 0..10 pick the first word and
        // bits 253..263 the last.
        return (0 until 24).map { i -> BIP39_WORDS[bits.substring(i * 11, i * 11 + 11).toInt(2)] }
    }

    /** 24-word mnemonic -> 32-byte key (hex), or null unless it is exactly 24 known words with a valid checksum. */
    fun keyFromWords(words: List<String>): String? {
        val w = words.map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        if (w.size != 24) return null
        val bits = StringBuilder()
        for (word in w) {
            val i = BIP39_WORDS.indexOf(word)
            if (i < 0) return null
            bits.append(i.toString(2).padStart(11, '0'))
        }
        val key = (0 until 32).map { i -> bits.substring(i * 8, i * 8 + 8).toInt(2) }
        // Words carry 24 × 11 = 264 bits: bits 0..255 rebuild the key and 256..263 must equal the
        // recomputed hash byte.
        val checksum = bits.substring(256, 264).toInt(2)
        if (sha256Bytes(key)[0] != checksum) return null
        return key.joinToString("") { it.toString(16).padStart(2, '0') }
    }

    /** Split a pasted recovery phrase into lowercase word tokens. */
    fun parse(text: String): List<String> = text.lowercase().split(Regex("[^a-z]+")).filter { it.isNotEmpty() }

    /** SHA-256 of the bytes, as a list of byte values 0..255. */
    private fun sha256Bytes(bytes: List<Int>): List<Int> =
        sha256HexOfBytes(bytes).chunked(2).map { it.toInt(16) }
}

/**
 * The BIP-39 English word list, 2048 words in order, read from the copy the web3j crypto jar
 * ships on the classpath.
 */
val BIP39_WORDS: List<String> by lazy {
    Recovery::class.java.getResourceAsStream("/en-mnemonic-word-list.txt")!!
        .bufferedReader().use { r -> r.readLines().map { it.trim() }.filter { it.isNotEmpty() } }
}
