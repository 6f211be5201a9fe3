package im.moria.app.core.net

import kotlinx.coroutines.sync.withLock

/**
 * Records a miss time for every unknown key, then tries the directory for each, rebuilding once if
 * any handle was found.
 */
internal suspend fun NetworkMoriaCore.resolveUnknown(unknown: List<String>, now: Long): Unit {
        for (k in unknown) handleMissAt[k] = now
        var found = false
        for (k in unknown) {
            val dir = directory ?: continue
            // A throwing lookup skips the key and leaves its miss time in place.
            val handle = try { dir.handleOf(k) } catch (e: Throwable) { continue }
            if (handle != null) {
                handles[k] = handle
                handleMissAt.remove(k)
                found = true
            }
        }
        if (found) lock.withLock { rebuild() }
    }
