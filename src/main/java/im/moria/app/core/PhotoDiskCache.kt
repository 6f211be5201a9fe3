/*
 * Keeps photo bytes on a PhotoDisk as "<hash>.jpg", ignoring keys that aren't 64 lowercase hex
 * characters; put writes, then trims so the newest entries fit both caps.
 */
package im.moria.app.core

/**
 * The disk cache of photo bytes, keyed by content hash.
 *
 * Only well-formed SHA-256 hex keys are accepted; anything else is ignored
 * before touching disk.
 */
class PhotoDiskCache(
    private val disk: PhotoDisk,
    private val maxFiles: Int = MAX_FILES,
    private val maxBytes: Long = MAX_BYTES,
) {
    companion object {
        /** The most recent [MAX_FILES] photos kept on disk. */
        const val MAX_FILES = 200

        /** The most disk kept regardless of file count. */
        const val MAX_BYTES = 10L * 1024 * 1024

        /**
         * Lowercase only, so an uppercase hash is treated as invalid.
         */
        private val HASH = Regex("^[0-9a-f]{64}$")
    }

    /** Stored photo bytes, or null when absent or unreadable. */
    fun get(sha256: String): ByteArray? {
        if (!HASH.matches(sha256)) return null
        return try {
            disk.read(name(sha256))
        } catch (_: Throwable) {
            null
        }
    }

    /** Stores [bytes] for [sha256], then trims the oldest entries past the caps. */
    fun put(sha256: String, bytes: ByteArray) {
        if (!HASH.matches(sha256)) return
        try {
            disk.write(name(sha256), bytes)
            // Skipped when the write throws.
            trim()
        } catch (_: Throwable) {
            // Caching is best-effort.
        }
    }

    /** Drops one photo. */
    fun remove(sha256: String) {
        if (!HASH.matches(sha256)) return
        try {
            disk.delete(name(sha256))
        } catch (_: Throwable) {
            // Already gone.
        }
    }

    private fun trim() {
        var runningCount = 0
        var runningBytes = 0L
        // Newest first, with totals that only grow, so once either cap is passed every older entry
        // is deleted too; with the defaults the 201st newest goes, and any entry over 10 MiB by
        // itself is always dropped.
        for (e in disk.entries().sortedByDescending { it.usedAt }) {
            runningCount += 1
            runningBytes += e.size
            if (runningCount > maxFiles || runningBytes > maxBytes) {
                disk.delete(e.name)
            }
        }
    }

    private fun name(sha256: String): String = "$sha256.jpg"
}
