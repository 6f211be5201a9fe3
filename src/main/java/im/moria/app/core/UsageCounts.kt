/*
 * The anonymous usage ping: at most once a day, and only while switched on, it posts which
 * platform and version this is to the directory. The settings store and the HTTP post are
 * injected, like CrashStore's, so the policy is testable off-device.
 */
package im.moria.app.core

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class UsageCounts(
    private val read: (String) -> String?,
    private val write: (String, String) -> Unit,
    private val post: suspend (url: String, body: String) -> Int,
) {
    /** Whether the ping is sent; on until the person switches it off. */
    var enabled: Boolean
        get() = read(ENABLED) != "0"
        set(value) = write(ENABLED, if (value) "1" else "0")

    /**
     * Posts `{platform, version}` to [directory]'s usage route when switched on and no ping went
     * out in the day before [now]. Only an accepted ping counts, so a refused one is tried again at
     * the next check. A clock set back before the last ping makes it due again.
     */
    suspend fun pingIfDue(directory: String, platform: String, version: String, now: Long) {
        if (!enabled) return
        val last = read(LAST)?.toLongOrNull()
        if (last != null && now - last in 0 until DAY_MS) return
        val body = buildJsonObject {
            put("platform", platform)
            put("version", version)
        }.toString()
        if (post(directory.trimEnd('/') + PATH, body) in 200..299) write(LAST, now.toString())
    }

    companion object {
        // kv keys.
        const val ENABLED = "usage.enabled"
        const val LAST = "usage.last"

        /** Where the ping goes, under the directory's URL. */
        const val PATH = "/v1/usage"

        const val DAY_MS = 24L * 3_600_000
    }
}
