/*
 * The controls of a joined call: mute, publishing the camera with a default that fails, and
 * leaving.
 */
package im.moria.app.core

interface CallSession {
    /** Mute or unmute the microphone. */
    suspend fun setMuted(muted: Boolean)

    /** Publish the camera; returns "failed" unless implemented. */
    suspend fun publishCamera(): String = "failed"

    suspend fun leave()
}
