/*
 * Holds byte arrays by key and drops the earliest-stored entries whenever a store exceeds twelve.
 */
package im.moria.app.core.net

import java.util.LinkedHashMap

internal class FileCache {
    private val m = LinkedHashMap<String, ByteArray>()

    /**
     * Lookups leave eviction order unchanged.
     */
    fun get(k: String): ByteArray? =
        m[k]

    // Re-inserting moves the key to the end; the oldest entries are evicted beyond 12.
    fun set(k: String, v: ByteArray) {
        m.remove(k)
        m[k] = v
        while (m.size > 12) {
            m.remove(m.keys.first())
        }
    }
}
