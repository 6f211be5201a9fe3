package im.moria.app.core

/** Forwards a peer-video change to the controller. */
internal fun CallController.notifyPeerVideo(cur: Active, on: Boolean) { onPeerVideo(cur, on) }
