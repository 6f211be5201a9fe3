package im.moria.app.core

/** Callbacks the live session reports into the orchestrator. */
interface CallHooks {
    /** The current peers in the call. */
    fun onPeers(peers: List<CallPeer>)

    /** A remote track failed to decrypt; the identity is null when unknown. */
    fun onDecryptError(identity: String?)

    /** The session lost its connection mid-call. */
    fun onDisconnected()

    /** The set of remote video senders changed, so the media view rebinds. */
    fun onPeerVideo(on: Boolean) {}
}
