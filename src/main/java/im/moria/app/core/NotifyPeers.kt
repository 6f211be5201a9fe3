package im.moria.app.core

/** Forwards a peer list update to the controller. */
internal fun CallController.notifyPeers(cur: Active, peers: List<CallPeer>) { onPeers(cur, peers) }
