/*
 * Brings one group up to date, then reads its message window from local storage.
 */
package im.moria.app.core.net

import kotlin.Triple

suspend fun syncGroupAndReadWindow(
	owner: NetworkMoriaCore,
	reload: Boolean,
	g: NetGroup,
	cursors: Map<String, Long>,
): Triple<NetGroup, List<NetMessage>, List<NetMessage>> {
	// The sync is skipped on the first load and on reload, so only the stored window is read then.
	if (!owner.firstLoad && !reload) {
		// a failed sync is only logged; the window is still read from what is stored
		try {
			awaitDone { owner.transport.syncGroup(g.id, it) }
		} catch (e: Throwable) {
			logWarn(owner.tag, "sync ${g.id.take(8)}", e)
		}
	}
	// Uses this group's cursor from the map, or null when the map has no entry for its id.
	return owner.readWindow(g, cursors[g.id])
}
