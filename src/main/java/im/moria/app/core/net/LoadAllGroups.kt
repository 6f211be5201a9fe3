/*
 * Runs syncGroupAndReadWindow for every group as a separate child of one coroutineScope, so the
 * call returns only after all children finish.
 */
package im.moria.app.core.net

import kotlin.Triple
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Syncs every group and reads its message window, all groups in parallel. */
suspend fun loadAllGroups(
	fresh: List<NetGroup>,
	owner: NetworkMoriaCore,
	reload: Boolean,
	cursors: Map<String, Long>,
): List<Triple<NetGroup, List<NetMessage>, List<NetMessage>>> = coroutineScope {
	// Results keep the order of fresh, and an empty list yields an empty result.
	fresh.map { g ->
		async { syncGroupAndReadWindow(owner, reload, g, cursors) }
	}.awaitAll()
}
